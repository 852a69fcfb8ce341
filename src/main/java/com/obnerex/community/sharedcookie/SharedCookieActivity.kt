package com.obnerex.community.sharedcookie

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obnerex.community.uri.Location2

/**
 * Shows a page that shares the community's session cookies, in a WebView of the app (the cookie
 * store is the app's own).
 */
class SharedCookieActivity : Activity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        intent.data?.let { webView.loadUrl(it.toString()) }
    }
}

fun Context.startSharedCookieActivity(sharedCookie: Location2.Managed.SharedCookie) {
    startActivity(Intent(this, SharedCookieActivity::class.java).setData(Uri.parse(sharedCookie.uri.toString())))
}
