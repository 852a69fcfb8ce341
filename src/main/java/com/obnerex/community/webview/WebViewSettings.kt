/*
 * Configures a WebView in one default call and returns the receiver so that calls can be chained.
 * Implementers expose the client and JS-bridge objects as properties, but setup uses only its own
 * parameters. The third-party cookie policy is applied asynchronously on AppScope, so it may not
 * be in effect when setup returns. The user agent is rebuilt around the WebView's current one, and
 * the result is then handed to webkitManager.
 */
package com.obnerex.community.webview

import android.annotation.SuppressLint
import android.os.Build
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.BridgeJsInterface
import com.obnerex.community.bridge.BridgePromiseManager
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.uri.urlloader.AuthRequiredCallback
import kotlinx.coroutines.launch

interface WebViewSettings {

    /**
     * These properties are separate from the client and chrome arguments of setup, which are what
     * actually get installed on the view.
     */
    val webviewClient: AuthRequiredCallback
    val webChromeClient: FileChooserProvider

    val jsInterfaceManager: JsInterfaceManager
    val bridgeJsInterface: BridgeJsInterface
    val internalBridgeJsInterface: InternalBridgeJsInterface
    val promiseJsInterface: PromiseJsInterface
    val bridgePromiseManager: BridgePromiseManager

    @SuppressLint("SetJavaScriptEnabled")
    fun setup(
        webView: WebView,
        chrome: WebChromeClient,
        client: WebViewClient,
        webkitManager: WebkitManager
    ): WebViewSettings {

        webView.apply {
            webViewClient = client
            webChromeClient = chrome
            // Android drops touches that arrive while another visible window covers this view.
            filterTouchesWhenObscured = true
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // This is a static call, so it turns off remote debugging for every WebView in the
            // process, not just this one.
            WebView.setWebContentsDebuggingEnabled(false)
            AppScope.launch {

                CookieManager
                    .getInstance()
                    .setAcceptThirdPartyCookies(this@apply, true)
            }

            with(settings) {

                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                setSupportMultipleWindows(false)
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                offscreenPreRaster = false
                // The renderer priority API exists only from API 26. Passing false keeps IMPORTANT
                // priority even while the view is not visible.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this@apply.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
                }
                // The right-hand userAgentString is the value before assignment, giving "<sdk
                // agent> HybridRemote <previous agent> CommunityHybridContainer/11.10".
                userAgentString = "${GlobalServices.sdkManager.userAgent} HybridRemote $userAgentString CommunityHybridContainer/11.10"
                // This reads back the combined string just assigned, not the WebView's default.
                webkitManager.setVersionFromUserAgent(userAgentString)
            }
        }
        return this
    }
}
