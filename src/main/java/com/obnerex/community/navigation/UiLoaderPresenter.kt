/*
 * Receives one of two finished layouts, either a single WebView fragment or native navigation with
 * freeze candidates, first URL and branding, and an implementation shows it.
 */
package com.obnerex.community.navigation

import com.obnerex.community.activity.CommunitiesWebviewActivity
import java.net.URI

/**
 * Puts the experience that UiLoader built on the screen.
 */
interface UiLoaderPresenter {

    suspend fun onBuildSingleWebViewExperience(
        activity: CommunitiesWebviewActivity,
        first: CommunityWebViewFragment
    )

    suspend fun onBuildNativeNavigationExperience(
        activity: CommunitiesWebviewActivity,
        candidates: FreezeCandidates,
        firstUrl: URI,
        branding: NavBranding
    )
}
