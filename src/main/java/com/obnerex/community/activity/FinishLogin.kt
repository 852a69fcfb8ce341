package com.obnerex.community.activity

import androidx.annotation.MainThread
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.salesforce.androidsdk.accounts.UserAccount

/**
 * Finishes the login process: records the result and, on success, starts the main activity.
 *
 * @param userAccount The logged in User Account, or null if the login did not succeed
 */
@MainThread
internal suspend fun CommunitiesLoginActivity.finishLogin(userAccount: UserAccount?) {
    // A null account records the marker as an error and starts nothing.
    if (userAccount == null) markError(GlobalMarker.NativeLoginAuthenticated, nullAccountBuilder)
    else {
        mark(GlobalMarker.NativeLoginAuthenticated, userAccountBuilder(userAccount))
        // The main activity opens only after success has been marked.
        GlobalServices.startMainActivity(this@finishLogin, uri = null)
    }
}
