package com.obnerex.community.navigation

import androidx.fragment.app.Fragment

/**
 * Where the activity's navigation stands: the tab on screen and the origin tab.
 */
interface NavigationPosition {

    /** The shown tab's fragment; null before the tabs are built. */
    suspend fun current(): Fragment?

    /** The origin tab's fragment, once it is created. */
    suspend fun first(): CommunityWebViewFragment
}
