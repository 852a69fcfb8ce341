package com.obnerex.community.webview

import android.webkit.WebView
import com.obnerex.community.interfaces.JsInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adds each [JsInterface] to the WebView under its jsName, and injects the scripts that come with
 * them into every page as it starts.
 *
 * Another bridge (a plugin) is bound to the same WebView through [add].
 */
class JsInterfaceManager(private val webView: WebView) {
    private val sources = mutableListOf<String>()

    /**
     * Adds [jsInterface] under its jsName; [source], when given, is injected into each page.
     */
    fun add(jsInterface: JsInterface, source: String? = null) {
        webView.addJavascriptInterface(jsInterface, jsInterface.jsName)
        source?.let { synchronized(sources) { sources += it } }
    }

    suspend fun injectSources(view: CommunityWebView) {
        val scripts = synchronized(sources) { sources.toList() }
        withContext(Dispatchers.Main) {
            scripts.forEach { view.evaluateJavascript(it, null) }
        }
    }
}
