package com.obnerex.community.activity

import androidx.annotation.MainThread
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerBlock
import com.obnerex.community.service.ReducedUserAccount
import com.obnerex.community.service.setSidCookies
import com.salesforce.androidsdk.accounts.UserAccount
import org.json.JSONObject

/**
 * Completes a finished login: the user manager takes up the stored account, the account's sid
 * cookies are set for its community, then [finishLogin] records the result and opens the main
 * activity. The work runs on the app's scope, so it outlives the finishing login activity.
 */
@MainThread
internal suspend fun completeFinish(userAccount: UserAccount?, activity: CommunitiesLoginActivity) {
    // Refreshed before the first suspension, so views reset by the login's broadcast see the user.
    GlobalServices.userManager.refresh()
    GlobalServices.globalLaunch {
        userAccount?.let { setSidCookies(ReducedUserAccount(it.authToken, it.communityUrl, it.additionalOauthValues)) }
        activity.finishLogin(userAccount)
    }.join()
}

/**
 * The app started on the login page: the cold start ends here instead of at the community's load.
 */
internal suspend fun CommunitiesLoginActivity.onColdStartLogin() {
    end(GlobalMarker.AppColdStart) { breadcrumb("The app started with no logged-in user and showed the login page") }
}

internal fun userAccountBuilder(userAccount: UserAccount): MarkerBlock = {
    attributes(
        JSONObject()
            .put("userId", userAccount.userId)
            .put("orgId", userAccount.orgId)
            .put("communityUrl", userAccount.communityUrl)
    )
}

internal val nullAccountBuilder: MarkerBlock = {
    breadcrumb("The OAuth flow ended without a user account")
}

@Suppress("FunctionName")
internal fun NativeLoginLoadingUrlBlock(loginUrl: String?): MarkerBlock = {
    breadcrumb("Loading the login page: ${loginUrl?.substringBefore('?')}")
}
