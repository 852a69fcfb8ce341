/*
 * Handles the navigateToExternalUri bridge action by passing its URI to the native navigation
 * manager's show.
 */
package com.obnerex.community.bridge

import com.obnerex.community.activity.CommunitiesWebviewActivity

internal suspend fun onNavigateToExternalUriAction(activity: CommunitiesWebviewActivity, action: Action.NavigateToExternalUri) {
    activity.nativeNavigationManager.show(activity, action.uri)
}
