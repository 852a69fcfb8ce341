package com.obnerex.community.navigation

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.model.BiometricsState
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.MarkerBlock
import kotlinx.coroutines.withContext

/**
 * A bottom navigation selection: More (-2) opens the More list; another item shows its tab (which
 * loads its page when shown).
 */
internal suspend fun selectTabJob(
    isMoreTab: Boolean,
    navigator: TabNavigator2,
    activity: CommunitiesWebviewActivity,
    idx: Int
) {
    if (isMoreTab) {
        navigator.showMoreTabMenu(activity)
    } else {
        navigator.hideMoreTabMenu(activity)
        if (idx != navigator.currentIdx) {
            navigator.showTab(activity, idx, shouldSelect = false)
        }
    }
}

/**
 * Reselecting More opens its list again; reselecting a tab takes it back to its home page.
 */
internal suspend fun reselectTabJob(
    isMoreTab: Boolean,
    navigator: TabNavigator2,
    activity: CommunitiesWebviewActivity
) {
    if (isMoreTab) {
        navigator.showMoreTabMenu(activity)
    } else {
        navigator.homeTab(activity)
    }
}

/**
 * The toolbar's up button goes back.
 */
@Suppress("DEPRECATION")
internal suspend fun onStartNavigationJob(navigator: TabNavigator2, activity: CommunitiesWebviewActivity) {
    navigator.onBack(activity)
}

internal suspend fun toggleFullScreenJob(activity: CommunitiesWebviewActivity, tabNavigator: TabNavigator2) {
    tabNavigator.enterFullScreen(activity)
}

/**
 * Refreshes the tabs each time the prominent disclosures are dismissed, until the activity ends.
 */
internal suspend fun subscribeToDisclosuresJob(activity: CommunitiesWebviewActivity, navigator: TabNavigator2) {
    withContext(activity.coroutineContext) {
        GlobalServices.prominentDisclosureManager.isShowing.collect { isShowing ->
            if (!isShowing) {
                navigator.refreshAfterDisclosuresUpdate(activity)
            }
        }
    }
}

/**
 * Refreshes the tabs each time the biometric lock is removed, until the activity ends.
 */
internal suspend fun subscribeToBiometricsUpdatesJob(activity: CommunitiesWebviewActivity, navigator: TabNavigator2) {
    withContext(activity.coroutineContext) {
        activity.viewModel.checkForBiometrics.collect { state ->
            if (state == BiometricsState.Gone) {
                navigator.refreshAfterBiometricsUpdate(activity)
            }
        }
    }
}

fun showTabEvent(idx: Int): MarkerBlock = { breadcrumb("tab $idx") }
