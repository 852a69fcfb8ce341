/*
 * Redraws the current tab, resets back mode from the activity's intent, then shows the FAB menu
 * when allowed; it never hides it.
 */
package com.obnerex.community.navigation

import android.view.View
import com.obnerex.community.activity.CommunitiesWebviewActivity

internal suspend fun TabNavigator2.refreshAfterBiometricsUpdate(activity: CommunitiesWebviewActivity) {
    toggleUi(activity, currentIdx)
    setBackMode(activity.intent)
    if (activity.viewModel.shouldShowFabButton) {
        activity.binding.fabMenu.visibility = View.VISIBLE
    }
}
