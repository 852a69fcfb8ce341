/*
 * Hosts the community login screen, where an OAuth web view is wrapped by a view-model based login
 * activity. Each URL the web view tries to load goes to a LoginErrorManager, whose error flow is
 * collected from construction onward. OverrideLoginUrlLoadingManager is then asked whether to take
 * over that URL. Camera permission and file chooser results come back to the activity, which
 * forwards them to the inner web view helper and from there to the chrome client that helper
 * built. Work runs in a main-thread coroutine scope that is cancelled in onDestroy, and markers go
 * through the global marker scope.
 */
package com.obnerex.community.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.viewModels

import com.obnerex.community.R
import com.obnerex.community.activity.login.LoginErrorManager
import com.obnerex.community.activity.model.LoginViewModel
import com.obnerex.community.ailtn.SessionManagerObserver
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.managers.CAMERA_PERMISSION_REQUEST
import com.obnerex.community.managers.FILE_CHOOSER_REQUEST
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.msdk.activity.ViewModelLoginActivity
import com.obnerex.community.permissions.CameraPermission
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.webview.CommunityAuthWebChromeClient
import com.obnerex.community.webview.OverrideLoginUrlLoadingManager
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.auth.OAuth2
import com.salesforce.androidsdk.rest.ClientManager
import com.salesforce.androidsdk.ui.OAuthWebviewHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Coroutine work is delegated to MainScope, so the launch calls below run on the main dispatcher,
 * and marker calls such as mark are delegated to the shared global marker scope.
 */
class CommunitiesLoginActivity : ViewModelLoginActivity(GlobalServices.application),
    CoroutineScope by MainScope(),
    MarkerScope<GlobalMarker> by GlobalServices.markerScope {

    /**
     * The community URL is read once, when the activity is constructed, so this manager keeps that
     * value for the whole life of the instance.
     */
    private val loginErrorManager = LoginErrorManager(CurrentCommunityUrlManager.currentCommunityUrl)
    /**
     * Lazy because it takes the activity itself; it is built on the first URL check from the web
     * view client.
     */
    private val overrideLoginUrlLoadingManager by lazy { OverrideLoginUrlLoadingManager(this) }

    /**
     * Assigned only in getOAuthWebviewHelper; until then the safe calls in the result callbacks
     * drop permission and file chooser results.
     */
    private var communityOAuthWebviewHelper: CommunityOAuthWebviewHelper? = null
    internal val customTabsManager by lazy {
        CustomTabsManager(
            this,
            GlobalServices.sessionManager,
            GlobalServices.logger,
            GlobalServices.markerScope
        )
    }

    internal val viewModel: LoginViewModel by viewModels()

    /**
     * Collection starts at construction, before onCreate, and lasts until cancel() in onDestroy
     * stops the scope.
     */
    init {
        launch {
            loginErrorManager.onError().collect(LoginErrorCollector(this@CommunitiesLoginActivity))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(SessionManagerObserver())

        // The action bar follows the view model's flag and is observed with this activity as
        // lifecycle owner.
        viewModel.shouldShowLoginBar.observe(this) { shouldShow ->
            if (shouldShow) provideActionBar()?.show() else provideActionBar()?.hide()
        }

        // The cold start login runs only while the AppColdStart marker is started and no user is
        // logged in, so a logged-in user reopening the app skips it.
        val shouldHandleColdStartLogin =
            GlobalServices.markerScope.isStarted(GlobalMarker.AppColdStart)
                    && !GlobalServices.userManager.isLoggedIn.value
        if (shouldHandleColdStartLogin) launch { onColdStartLogin() }
    }

    override fun setContentView(layoutResID: Int) {
        setTheme(R.style.CommunityLoginActivity)
        super.setContentView(layoutResID)
    }

    /**
     * The requested resource is ignored and CommunityLoginActivity is always applied, so any theme
     * a base class sets is replaced; setContentView applies it again before inflating the layout.
     */
    override fun setTheme(resid: Int) {
        super.setTheme(R.style.CommunityLoginActivity)
    }

    override fun loadingLoginPage(loginUrl: String?) {
        // Clears error state from the previous page before the new page starts loading.
        loginErrorManager.onReset()
        GlobalServices.logger.i("The login page has started to load: $loginUrl")
        // The marker is recorded in a coroutine, so it may run after super.loadingLoginPage has
        // returned.
        launch { mark(GlobalMarker.NativeLoginLoadingUrl, NativeLoginLoadingUrlBlock(loginUrl)) }
        super.loadingLoginPage(loginUrl)
    }

    override fun finish(userAccount: UserAccount?) {
        if (userAccount == null)
            GlobalServices.logger.e("OAuth failed because no user is logged in. The login activity will be finished.")
        else
            GlobalServices.logger.i("OAuth succeeded and a user is logged in: ${userAccount.userId}. The login activity will be finished.")
        // completeFinish runs in a launched coroutine, while super.finish runs straight away on
        // this call.
        launch { completeFinish(userAccount, this@CommunitiesLoginActivity) }
        super.finish(userAccount)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back finishes the activity and removes its task instead of using default handling, and
        // returning true consumes the key.
        return if (KeyEvent.KEYCODE_BACK == keyCode) {
            GlobalServices.logger.i("Backing out of the login activity. This will finish it and remove it from the app switcher.")
            finishAndRemoveTask()
            true
        } else super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // The scope is cancelled before super.onDestroy, so launched work such as the error
        // collector stops with the activity.
        cancel()
        super.onDestroy()
    }

    override fun getOAuthWebviewHelper(
        callback: OAuthWebviewHelper.OAuthWebviewHelperEvents?,
        loginOptions: ClientManager.LoginOptions?, webView: WebView?, savedInstanceState: Bundle?
    ): OAuthWebviewHelper = CommunityOAuthWebviewHelper(callback, loginOptions, webView, savedInstanceState)
        .also {
            it.allowClearCookies = true
            communityOAuthWebviewHelper = it
        }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Camera permission request issued by the web chrome client
        if (requestCode == CAMERA_PERMISSION_REQUEST)
            // Only CAMERA_PERMISSION_REQUEST is forwarded to the helper; every other code goes to
            // the base class.
            communityOAuthWebviewHelper?.handlePermissionsResult(requestCode, grantResults)
        else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // File chooser result for the web chrome client
        if (requestCode == FILE_CHOOSER_REQUEST) {
            // Only FILE_CHOOSER_REQUEST is forwarded; all other results reach the base class.
            communityOAuthWebviewHelper?.onImageFileSelected(resultCode, intent)
        } else {
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    /**
     * Declared inner so its web view client can reach the activity's error and URL override
     * managers.
     */
    inner class CommunityOAuthWebviewHelper(
        callback: OAuthWebviewHelper.OAuthWebviewHelperEvents?,
        options: ClientManager.LoginOptions?,
        webview: WebView?,
        savedInstanceState: Bundle?
    ) : OAuthWebviewHelper(
        this@CommunitiesLoginActivity,
        callback,
        options,
        webview,
        savedInstanceState
    ) {
        private var communityAuthWebChromeClient: CommunityAuthWebChromeClient? = null
        /**
         * Defaults to false, which makes clearCookies do nothing unless the owner enables it.
         */
        var allowClearCookies: Boolean = false

        override fun clearCookies() {
            if (allowClearCookies) super.clearCookies()
        }

        override fun makeWebChromeClient(): WebChromeClient {
            // The client is stored so that permission and file results can be forwarded to it
            // later; each call replaces the previous client.
            communityAuthWebChromeClient = CommunityAuthWebChromeClient(
                CommunityFileChooser(
                    this@CommunitiesLoginActivity,
                    getString(R.string.sanitized_app_name),
                    CameraPermission(null),
                    GlobalServices.prominentDisclosureManager
                )
            )
            return communityAuthWebChromeClient!!
        }

        override fun makeWebViewClient(): WebViewClient = CommunityAuthWebViewClient()

        override fun onAuthFlowComplete(tr: OAuth2.TokenEndpointResponse?) {
            GlobalServices.logger.i("The OAuth flow is complete. The user has either pressed the \"accept\" button or returned from browser authentication.")
            super.onAuthFlowComplete(tr)
            // Tell any views who are looking that the session is complete and they can reset as needed
            sendBroadcast(Intent("com.salesforce.ACTION_RESET_WEBVIEW_IF_NEEDED"))
        }

        /**
         * The account name is the bare username, and the instance server is ignored.
         */
        override fun buildAccountName(username: String, instanceServer: String?): String = username

        fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
            communityAuthWebChromeClient?.handlePermissionsResult(requestCode, grantResults)
        }

        fun onImageFileSelected(resultCode: Int, intent: Intent?) {
            communityAuthWebChromeClient?.onImageFileSelected(resultCode, intent)
        }

        @Suppress("DEPRECATION")
        private inner class CommunityAuthWebViewClient : AuthWebViewClient() {

            /**
             * An empty URL goes straight to the base client without reaching the error manager.
             * Any other URL is first reported, then the override manager can claim it by returning
             * true, which stops the web view loading it; otherwise the base decides.
             */
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) =
                request?.url.toString()
                    .let { url ->
                        when {
                            url.isEmpty() -> super.shouldOverrideUrlLoading(view, request)
                            else -> {
                                loginErrorManager.onLoadUrl(url)
                                val shouldOverrideUrlLoading =
                                    overrideLoginUrlLoadingManager.shouldOverrideUrlLoading(url)
                                if (shouldOverrideUrlLoading) true
                                else super.shouldOverrideUrlLoading(view, request)
                            }
                        }
                    }

            /**
             * Legacy overload with the same flow but no empty check, so a null or empty URL is
             * still reported and checked.
             */
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                loginErrorManager.onLoadUrl(url)
                val shouldOverrideUrlLoading =
                    overrideLoginUrlLoadingManager.shouldOverrideUrlLoading(url)
                if (shouldOverrideUrlLoading) return true
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
    }
}
