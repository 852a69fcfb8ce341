package com.obnerex.community.sdk

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.User
import com.obnerex.community.service.setStoredAccountSidCookies

/**
 * Back in the foreground: the user is read again from the stored account, and a logged-in user's
 * sid cookies are set again in case the WebView dropped them.
 */
internal suspend fun onAppForegroundedWork() {
    GlobalServices.userManager.refresh()
    if (GlobalServices.userManager.user is User.LoggedIn) setStoredAccountSidCookies()
}
