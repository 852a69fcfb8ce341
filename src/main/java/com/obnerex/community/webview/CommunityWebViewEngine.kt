/*
 * Builds a tab's WebView stack on construction: the clients, the JavaScript interfaces and the
 * promise manager are fields made before init runs. Then init applies the settings and the
 * download listener, adds each interface through the JsInterfaceManager and binds the Nimbus app
 * review plugin. canGoBack and goBack pass straight to the WebView.
 */
package com.obnerex.community.webview

import androidx.lifecycle.ViewModelProvider
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.model.DownloadViewModel
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.BridgeJsInterface
import com.obnerex.community.bridge.BridgePromiseManager
import com.obnerex.community.bridge.OauthBridgeInterface
import com.obnerex.community.service.AppServices
import com.salesforce.nimbus.NimbusBridge
import com.salesforce.nimbus.plugin.appreviewservice.AppReviewService
import java.lang.ref.WeakReference

/**
 * A tab's WebView with its clients and bridges, set up once on creation; the Nimbus plugins
 * (appReviewService) are bound to the same WebView.
 */
class CommunityWebViewEngine(
    activity: CommunitiesWebviewActivity,
    val webView: CommunityWebView
) : WebViewSettings {

    val webkitManager = WebkitManager()

    /**
     * Made from the same WebView it adds interfaces to; the WebView client below takes it too.
     */
    override val jsInterfaceManager = JsInterfaceManager(webView)

    override val webviewClient =
        CommunityWebViewClient(activity, GlobalServices.userManager, jsInterfaceManager, GlobalServices.markerScope)

    override val webChromeClient = CommunityWebChromeClient(activity.fileChooserManager)

    override val bridgeJsInterface = BridgeJsInterface(activity)

    override val internalBridgeJsInterface = InternalBridgeJsInterface(
        GlobalServices.logger,
        AppServices.networkConnectivity,
        activity.ailtnSendLogsHandler,
        GlobalServices.userManager,
        GlobalServices.markerScope
    )

    /**
     * The promise interface below shares this manager, so both work on the same promises.
     */
    override val bridgePromiseManager = BridgePromiseManager()

    override val promiseJsInterface = PromiseJsInterface(bridgePromiseManager)

    init {
        // Runs after every field above is set, since setup takes the clients and the webkit
        // manager.
        setup(webView, webChromeClient, webviewClient, webkitManager)
        // The activity's download view model: it prompts for login or announces the download
        webView.setDownloadListener(ViewModelProvider(activity)[DownloadViewModel::class.java])
        // Each interface is added with no source, so none of them adds a script to inject into
        // pages.
        jsInterfaceManager.add(internalBridgeJsInterface)
        jsInterfaceManager.add(OauthBridgeInterface(WeakReference(activity)))
        jsInterfaceManager.add(bridgeJsInterface)
        jsInterfaceManager.add(promiseJsInterface)
        NimbusBridge(webView).add(AppReviewService(activity, null))
    }

    fun canGoBack(): Boolean = webView.canGoBack()

    fun goBack() = webView.goBack()
}
