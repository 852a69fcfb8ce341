/*
 * Enters full screen by hiding the toolbar, bottom navigation and FAB menu, and switches back mode
 * to BackExits.
 */
package com.obnerex.community.navigation

import android.view.View
import com.obnerex.community.activity.CommunitiesWebviewActivity

internal suspend fun TabNavigator2.enterFullScreen(activity: CommunitiesWebviewActivity) {
    activity.binding.toolbar.visibility = View.GONE
    activity.binding.bottomNavigation.visibility = View.GONE
    activity.binding.fabMenu.visibility = View.GONE
    backMode = BackMode.BackExits
}
