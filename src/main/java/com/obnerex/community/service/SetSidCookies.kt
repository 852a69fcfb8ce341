/*
 * Copies sid-related values from an account into the WebView cookie store, each under the
 * community URL and under its https host origin. A missing token or URL, or no matching OAuth
 * entries, returns false with nothing set; otherwise the result is true only if every set
 * succeeds.
 */
package com.obnerex.community.service

import android.webkit.CookieManager
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import kotlinx.coroutines.delay

/**
 * Adds the `sid` cookies from a [userAccount] to a [cookieManager].
 *
 * @return A Boolean whose value is the success of all cookie additions.
 */
internal suspend fun setSidCookies(
        userAccount: ReducedUserAccount,
        logger: Logger = GlobalServices.logger,
        cookieManager: CookieManager = CookieManager.getInstance()): Boolean {
    return when {
        // Both null checks must come first: the else branch relies on them to use the token and
        // URL as non-null.
        userAccount.authToken == null -> {
            logger.i("Not setting sid cookies: auth token is null.")
            false
        }
        userAccount.communityUrl == null -> {
            logger.i("Not setting sid cookies: communityUrl is null.")
            false
        }
        else -> {
            logger.i("About to set sid cookies.")
            val cookies = mutableListOf<SetCookie>()
            // The sidCookieName entry supplies only the cookie name; the auth token is its value.
            userAccount.additionalOauthValues["sidCookieName"]?.let { sidCookieName ->
                cookies += SetCookie(userAccount.communityUrl, sidCookieName, userAccount.authToken)
                // When getHost returns the same string as communityUrl, the two entries are equal
                // and distinct() later drops one.
                userAccount.getHost()?.let { cookies += SetCookie(it, sidCookieName, userAccount.authToken) }
            }
            userAccount.additionalOauthValues["cookie-clientSrc"]?.let { cookieClientSrc ->
                cookies += SetCookie(userAccount.communityUrl, "clientSrc", cookieClientSrc)
                userAccount.getHost()?.let { cookies += SetCookie(it, "clientSrc", cookieClientSrc) }
            }
            userAccount.additionalOauthValues["cookie-sid_Client"]?.let { cookieSidClient ->
                cookies += SetCookie(userAccount.communityUrl, "sid_Client", cookieSidClient)
                userAccount.getHost()?.let { cookies += SetCookie(it, "sid_Client", cookieSidClient) }
            }
            when {
                cookies.isEmpty() -> {
                    logger.i("Not setting sid cookies: there are no cookies to set.")
                    false
                }
                else -> {
                    // map runs every set before all checks the results, so one failure doesn't
                    // skip later sets, and flush and delay run whatever the result; e.g. one sid
                    // entry with two distinct URLs gives two sets.
                    return cookies.distinct().map {
                        val setCookieResult = cookieManager.awaitSetCookie(it.url, "${it.key}=${it.value}")
                        val didOrDidnt = if (setCookieResult) "Set" else "Failed to set"
                        logger.i("$didOrDidnt cookie ${it.key} for ${it.url}")
                        setCookieResult
                    }.all { it }.also { cookieManager.flush(); delay(20) }
                }
            }
        }
    }
}
