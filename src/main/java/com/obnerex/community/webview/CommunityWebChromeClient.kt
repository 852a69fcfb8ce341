/*
 * Hands the page's file input requests to the file chooser manager and returns its answer to the
 * WebView; the class is open so the login client can extend it.
 */
package com.obnerex.community.webview

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.obnerex.community.managers.CommunityFileChooserManager

open class CommunityWebChromeClient(
    override val fileChooserManager: CommunityFileChooserManager
) : WebChromeClient(), FileChooserProvider {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean = fileChooserManager.onShowFileChooser(filePathCallback, fileChooserParams)
}
