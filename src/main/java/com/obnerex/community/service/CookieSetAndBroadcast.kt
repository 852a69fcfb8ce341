package com.obnerex.community.service

import android.content.Context
import android.content.Intent
import com.obnerex.community.app.GlobalServices
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sets the sid cookies of the stored account; false when there is no account or a cookie was not
 * set.
 */
internal suspend fun setStoredAccountSidCookies(): Boolean {
    @Suppress("DEPRECATION")
    val account = GlobalServices.sdkManager.getUserAccountManager().currentUser ?: return false
    return withContext(Dispatchers.Main) {
        setSidCookies(ReducedUserAccount(account.authToken, account.communityUrl, account.additionalOauthValues))
    }
}

/**
 * Sets the stored account's sid cookies and, once they are set, tells the WebViews to reset so that
 * they load with the session. Calls within ten seconds of the last share its result.
 */
internal fun cookieSetAndBroadcastJob(): DedupeJob<Boolean, Context> = DedupeJob.withParamFetcher(
    fetcher = { context: Context ->
        setStoredAccountSidCookies().also { isSet ->
            if (isSet) context.sendBroadcast(Intent("com.salesforce.ACTION_RESET_WEBVIEW_IF_NEEDED").setPackage(context.packageName))
        }
    },
    staleDuration = TimeUnit.SECONDS.toMillis(10)
)
