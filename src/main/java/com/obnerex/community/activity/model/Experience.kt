package com.obnerex.community.activity.model

/**
 * What the main screen shows: the splash while the site loads, the update-WebView screen when the
 * WebView is too old, and the content once the splash is dismissed.
 */
enum class Experience {
    Splash,
    InvalidWebkit,
    SplashDismissed
}
