// Stand-in for the sign-in SDK's OAuthWebviewHelper, written from this app's calls: loads the login
// server's authorize URL in the login WebView and turns the OAuth callback URL into a stored
// account. Sign-in itself (token exchange, identity lookup, encryption) is not rebuilt.
package com.salesforce.androidsdk.ui

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.auth.OAuth2
import com.salesforce.androidsdk.rest.ClientManager
import java.net.URLDecoder

open class OAuthWebviewHelper(
    private val activity: Activity,
    private val callback: OAuthWebviewHelperEvents?,
    private val loginOptions: ClientManager.LoginOptions?,
    private val webview: WebView?,
    savedInstanceState: Bundle?
) {
    /**
     * What the login activity hears of the flow.
     */
    interface OAuthWebviewHelperEvents {
        fun loadingLoginPage(loginUrl: String?)
        fun finish(userAccount: UserAccount?)
    }

    /**
     * Sets the WebView's clients, clears the cookies and loads the authorize URL of the selected
     * login server.
     */
    fun loadLoginPage() {
        val view = webview ?: return
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.webViewClient = makeWebViewClient()
        view.webChromeClient = makeWebChromeClient()
        clearCookies()
        val url = authorizationUrl()
        callback?.loadingLoginPage(url)
        if (url == null) Log.w(TAG, "No login server is selected; ${activity.localClassName} has no page to load")
        else view.loadUrl(url)
    }

    /**
     * The selected login server's authorize URL for the token flow, or null with no server.
     */
    private fun authorizationUrl(): String? {
        val options = loginOptions ?: return null
        val loginUrl = options.loginUrl ?: return null
        return Uri.parse(loginUrl).buildUpon()
            .appendEncodedPath("services/oauth2/authorize")
            .appendQueryParameter("response_type", "token")
            .appendQueryParameter("client_id", options.oauthClientId)
            .appendQueryParameter("redirect_uri", options.oauthCallbackUrl)
            .apply { if (options.oauthScopes.isNotEmpty()) appendQueryParameter("scope", options.oauthScopes.joinToString(" ")) }
            .apply { options.additionalParameters?.forEach { (key, value) -> appendQueryParameter(key, value) } }
            .build().toString()
    }

    open fun clearCookies() {
        CookieManager.getInstance().removeAllCookies(null)
    }

    open fun makeWebChromeClient(): WebChromeClient = WebChromeClient()

    open fun makeWebViewClient(): WebViewClient = AuthWebViewClient()

    /**
     * Stores the account of [tr] and hands it to the activity; a response without an access token
     * stores nothing and hands on null.
     */
    open fun onAuthFlowComplete(tr: OAuth2.TokenEndpointResponse?) {
        val account = tr?.takeIf { it.authToken != null }?.let {
            UserAccount(
                authToken = it.authToken,
                loginServer = loginOptions?.loginUrl,
                idUrl = it.idUrl,
                instanceServer = it.instanceUrl,
                orgId = it.orgId,
                userId = it.userId,
                username = it.username,
                accountName = it.username?.let { name -> buildAccountName(name, it.instanceUrl) },
                communityUrl = it.communityUrl,
                additionalOauthValues = it.additionalOauthValues
            )
        }
        account?.let { SalesforceSDKManager.INSTANCE.getUserAccountManager().storeAccount(it) }
        callback?.finish(account)
    }

    open fun buildAccountName(username: String, instanceServer: String?): String = "$username ($instanceServer)"

    /**
     * Catches the OAuth callback URL; every other URL loads in the WebView.
     */
    open inner class AuthWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
            onCallbackUrl(request?.url?.toString())

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = onCallbackUrl(url)
    }

    /**
     * A callback URL with an error stores nothing and leaves the login page on screen (the app
     * shows the error); one with tokens completes the flow.
     */
    private fun onCallbackUrl(url: String?): Boolean {
        val callbackUrl = loginOptions?.oauthCallbackUrl
        if (url == null || callbackUrl.isNullOrEmpty() || !url.startsWith(callbackUrl)) return false
        val uri = Uri.parse(url)
        val params = parseParams(uri.encodedQuery) + parseParams(uri.encodedFragment)
        val error = params["error"]
        if (error != null) {
            Log.w(TAG, "The login failed: $error ${params["error_description"] ?: ""}")
        } else {
            onAuthFlowComplete(OAuth2.TokenEndpointResponse(params, SalesforceSDKManager.INSTANCE.additionalOauthKeys))
        }
        return true
    }

    private fun parseParams(encoded: String?): Map<String, String> =
        encoded.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val parts = pair.split('=', limit = 2)
            decode(parts[0]) to decode(parts.getOrElse(1) { "" })
        }

    private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")

    private companion object {
        const val TAG = "OAuthWebviewHelper"
    }
}
