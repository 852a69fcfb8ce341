package com.obnerex.community.webview

import android.content.Context
import android.webkit.WebView

/**
 * The WebView a community tab shows; only this WebView gets the bridges' sources injected.
 */
class CommunityWebView(context: Context) : WebView(context)
