/*
 * Routes the WebView's callbacks to helper managers. Each URL load or page start is reported to
 * authRequiredManager and followed by an auth check, and overrideUrlLoadingManager decides whether
 * a load is taken over. HTTP errors go to internalServerErrorManager, which is then asked on page
 * finish whether to show the server-error alert. Network errors are dropped, and script sources
 * are injected into each CommunityWebView as its page starts.
 */
package com.obnerex.community.webview

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.managers.AuthRequiredManager
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.uri.MatchLocation2
import com.obnerex.community.uri.urlloader.AuthRequiredCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CommunityWebViewClient(
    activity: CommunitiesWebviewActivity,
    userManager: CommunityUserManager,
    private val jsInterfaceManager: JsInterfaceManager,
    private val markerScope: MarkerScope<GlobalMarker>
) :
    WebViewClient(),
    MarkerScope<GlobalMarker> by markerScope,
    CoroutineScope by activity,
    AuthRequiredCallback {

    /**
     * Built on first use and given the same markerScope this client delegates to.
     */
    private val internalServerErrorManager by lazy { InternalServerErrorManager(AppScope, markerScope) }
    private val overrideUrlLoadingManager by lazy {
        // Receives this client as its third argument; being lazy, it is built only after
        // construction has finished.
        OverrideUrlLoadingManager(
            activity,
            userManager,
            this
        )
    }
    private val internalServerErrorAlert by lazy { InternalServerErrorAlert(activity) }

    private val authRequiredManager =
        AuthRequiredManager(userManager, MatchLocation2, AppServices.authConfigUpdater)

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        // Ignore network errors
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Ignore network errors
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        // A null response passes null for both mime type and status code.
        internalServerErrorManager.onHttpError(errorResponse?.mimeType, errorResponse?.statusCode)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Records the URL first, then the string overload runs the auth check; a null request or
        // URL becomes the text "null" through toString.
        authRequiredManager.onUrlSet(request?.url.toString())
        return shouldOverrideUrlLoading(view, request?.url.toString())
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        authRequiredManager.onCheckAuth()
        return when {
            // True means the manager handled the URL; otherwise the default WebViewClient decision
            // applies.
            overrideUrlLoadingManager.shouldOverrideUrlLoading(url, view) -> true
            else                                                    -> super.shouldOverrideUrlLoading(view, url)
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        authRequiredManager.onUrlSet(url)
        authRequiredManager.onCheckAuth()
        if (view is CommunityWebView) {
            // Runs on AppScope without waiting, so super.onPageStarted can run before injection
            // completes.
            AppScope.launch {
                jsInterfaceManager.injectSources(view)
            }
        }
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Uses the activity's CoroutineScope through delegation, so this check is tied to that
        // scope.
        launch {
            if (internalServerErrorManager.onDomReady(view)) {
                internalServerErrorAlert.showAlertOnError()
            }
        }
        super.onPageFinished(view, url)
    }

    override suspend fun awaitIsAuthRequired(): Boolean {
        return authRequiredManager.awaitIsAuthRequired()
    }
}
