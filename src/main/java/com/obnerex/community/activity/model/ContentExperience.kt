package com.obnerex.community.activity.model

/**
 * How the loaded content is presented: one WebView, or native tabs built from the site's menu.
 */
enum class ContentExperience {
    SingleWebView,
    NativeNavigation
}
