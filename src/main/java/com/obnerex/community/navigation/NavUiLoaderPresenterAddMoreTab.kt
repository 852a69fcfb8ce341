package com.obnerex.community.navigation

import android.view.View
import com.obnerex.community.activity.CommunitiesWebviewActivity
import kotlinx.coroutines.yield

internal suspend fun NavUiLoaderPresenter.selectMoreTab(
    maxTabCount: Int,
    position: Int,
    activity: CommunitiesWebviewActivity,
    item: FreezeCandidate
) {
    // The last visible slot is the More tab and overflow items follow it, so maxTabCount 5 with
    // position 2 gives tab index 6.
    val moreIdx = maxTabCount - 1
    val moreTabIdx = moreIdx + position
    tabNavigator2.showTab(activity, moreTabIdx)
    // showTab's work is queued on the main thread: the rest follows it, on the shown tab.
    yield()
    tabNavigator2.homeTab(activity)
    activity.binding.toolbar.visibility = View.VISIBLE
    activity.binding.toolbar.title = item.menuItem?.name
    tabNavigator2.hideMoreTabMenu(activity)
}
