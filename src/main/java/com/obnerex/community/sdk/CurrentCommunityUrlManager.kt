package com.obnerex.community.sdk

import com.obnerex.community.service.AppServices

/**
 * The URL of the community the user logs in to: the active site's.
 */
object CurrentCommunityUrlManager {
    val currentCommunityUrl: String? get() = AppServices.sites.active.value?.url
}
