/*
 * Re-applies the current tab's UI and the intent's back mode, and shows the FAB menu only if the
 * view model allows.
 */
package com.obnerex.community.navigation

import android.view.View
import com.obnerex.community.activity.CommunitiesWebviewActivity

internal suspend fun TabNavigator2.refreshAfterDisclosuresUpdate(activity: CommunitiesWebviewActivity) {
    toggleUi(activity, currentIdx)
    setBackMode(activity.intent)
    if (activity.viewModel.shouldShowFabButton) {
        activity.binding.fabMenu.visibility = View.VISIBLE
    }
}
