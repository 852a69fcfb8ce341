// Stand-in for Nimbus's WebView bridge, written from this app's calls: binds each plugin to a
// WebView as a JavascriptInterface named by its pluginName. The page calls
// <pluginName>.call(methodName, argsJson, callbackId), e.g.
// appReviewService.call("requestAppReview", '{"ignoreIfAlreadyRequestedForCurrentVersion":true}', "1"),
// and gets the method's callback result as nimbusCallback(callbackId, resultJson).
package com.salesforce.nimbus

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

class NimbusBridge(private val webView: WebView) {

    fun add(plugin: BindablePlugin): NimbusBridge {
        webView.addJavascriptInterface(PluginInterface(plugin), plugin.pluginName)
        return this
    }

    inner class PluginInterface(val plugin: BindablePlugin) {
        @JavascriptInterface
        fun call(methodName: String, argsJson: String?, callbackId: String) = onMain {
            val method = plugin.boundMethods.firstOrNull { it.name == methodName }
            if (method == null) {
                answer(callbackId, null, "No method $methodName in ${plugin.pluginName}")
                return@onMain
            }
            try {
                method.invoke(argsJson) { result -> answer(callbackId, result, null) }
            } catch (e: Exception) {
                answer(callbackId, null, e.message ?: e.toString())
            }
        }
    }

    private fun answer(callbackId: String, resultJson: String?, error: String?) = onMain {
        val errorJson = error?.let { JSONObject.quote(it) } ?: "null"
        webView.evaluateJavascript(
            "window.nimbusCallback && nimbusCallback(${JSONObject.quote(callbackId)}, ${resultJson ?: "null"}, $errorJson)",
            null
        )
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }
}
