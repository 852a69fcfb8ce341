// Stand-in for the sign-in SDK's login activity, written from this app's calls: a WebView showing
// the login server's page until the OAuth callback signs the user in. Its layout is the app's
// login layout.
package com.salesforce.androidsdk.ui

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.obnerex.community.R
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.rest.ClientManager

open class LoginActivity : AppCompatActivity(), OAuthWebviewHelper.OAuthWebviewHelperEvents {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sdkManager = SalesforceSDKManager.INSTANCE
        sdkManager.setViewNavigationVisibility(this)
        setContentView(R.layout.login_activity)
        getOAuthWebviewHelper(this, sdkManager.getLoginOptions(), findViewById(R.id.oauth_webview), savedInstanceState)
            .loadLoginPage()
    }

    override fun loadingLoginPage(loginUrl: String?) {
        // The stand-in shows nothing of its own while the page loads.
    }

    /**
     * Ends the login with [userAccount], or cancelled when it is null.
     */
    override fun finish(userAccount: UserAccount?) {
        setResult(if (userAccount != null) RESULT_OK else RESULT_CANCELED)
        finish()
    }

    open fun getOAuthWebviewHelper(
        callback: OAuthWebviewHelper.OAuthWebviewHelperEvents?,
        loginOptions: ClientManager.LoginOptions?, webView: WebView?, savedInstanceState: Bundle?
    ): OAuthWebviewHelper = OAuthWebviewHelper(this, callback, loginOptions, webView, savedInstanceState)
}
