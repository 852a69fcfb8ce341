/*
 * Exposes two page-callable methods that hand a promise id, with its result or error string,
 * straight to BridgePromiseManager, which settles the promise native code awaits.
 */
package com.obnerex.community.webview

import android.webkit.JavascriptInterface
import com.obnerex.community.bridge.BridgePromiseManager
import com.obnerex.community.interfaces.JsInterface

/**
 * Lets the page settle the promises native code awaits in [BridgePromiseManager].
 */
class PromiseJsInterface(private val bridgePromiseManager: BridgePromiseManager) : JsInterface {
    /**
     * The global name the page reaches these methods through.
     */
    override val jsName: String = "_NativePromiseBridge"

    /**
     * Only methods carrying this annotation can be called from the page's JavaScript.
     */
    @JavascriptInterface
    fun resolve(id: String, result: String?) = bridgePromiseManager.resolve(id, result)

    @JavascriptInterface
    fun reject(id: String, error: String?) = bridgePromiseManager.reject(id, error)
}
