/*
 * Handles the page's login bridge action by handing the activity to the user manager's login.
 */
package com.obnerex.community.bridge

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices

internal suspend fun onLoginAction(activity: CommunitiesWebviewActivity) {
    GlobalServices.userManager.login(activity)
}
