package com.obnerex.community.navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import androidx.fragment.app.Fragment
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.nativenav.VisibilityChanger
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.navigation.urlloader.LoadUrlResult
import com.obnerex.community.navigation.urlloader.UrlLoader2
import com.obnerex.community.navigation.urlloader.UrlLoader2Impl
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.webview.CommunityWebView
import com.obnerex.community.webview.CommunityWebViewEngine
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A community tab: its WebView is made with the fragment (by [CommunityFragmentCreator]), so the
 * tab can load before it is shown; the fragment's view is that WebView.
 */
class CommunityWebViewFragment : Fragment(), VisibilityChanger {

    lateinit var engine: CommunityWebViewEngine
        private set

    private lateinit var urlLoader: UrlLoader2

    /**
     * The URL this tab shows; a new location gives the tab a new loader, so its next load goes
     * there.
     */
    var location: URI? = null
        set(value) {
            if (value != field || !::urlLoader.isInitialized) {
                field = value
                urlLoader = newUrlLoader(value)
            }
        }

    private var isShown = true

    internal fun attach(activity: CommunitiesWebviewActivity, loadFirst: URI?, allowsCaching: Boolean) {
        val webView = CommunityWebView(activity)
        engine = CommunityWebViewEngine(activity, webView)
        webView.settings.cacheMode = if (allowsCaching) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_NO_CACHE
        location = loadFirst
    }

    private fun newUrlLoader(location: URI?): UrlLoader2 = UrlLoader2Impl(
        getCurrentUrl = { engine.webView.url?.let { runCatching { URI(it) }.getOrNull() } },
        location = location,
        frontDoorManager = FrontDoorManager(GlobalServices.userManager),
        markerScope = GlobalServices.markerScope,
        webViewUrlLoader = WebViewUrlLoader(engine.webView, engine.internalBridgeJsInterface, engine.webviewClient),
        authRequiredCallback = engine.webviewClient,
        urlLoaderCallback = engine.internalBridgeJsInterface
    )

    @JvmName("setLocationUri")
    fun setLocation(uri: URI) {
        location = uri
    }

    suspend fun loadUrl(mode: LoadUrlMode): LoadUrlResult = urlLoader.loadUrl(mode)

    suspend fun openRecord(pageRef: String, communityRoot: URI) {
        urlLoader.openRecord(pageRef, communityRoot)
    }

    /**
     * The URL the WebView shows now.
     */
    suspend fun fetchFragmentUrl(): String? = withContext(Dispatchers.Main) { engine.webView.url }

    suspend fun awaitVisuallyReady() = engine.internalBridgeJsInterface.awaitVisuallyReady()

    /**
     * The tab that is shown loads its location, if it has not yet.
     */
    fun actionOnTabSelect() {
        if (isShown) {
            BackgroundScope.launch { loadUrl(LoadUrlMode.Location) }
        }
    }

    override fun show() {
        isShown = true
        view?.visibility = View.VISIBLE
    }

    override fun hide() {
        isShown = false
        view?.visibility = View.GONE
    }

    /**
     * A fragment restored without its WebView (after the process was recreated) shows nothing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (!::engine.isInitialized) return null
        (engine.webView.parent as? ViewGroup)?.removeView(engine.webView)
        return engine.webView.apply { visibility = if (isShown) View.VISIBLE else View.GONE }
    }

    /**
     * A tab added to the screen starts loading its location.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        actionOnTabSelect()
    }
}
