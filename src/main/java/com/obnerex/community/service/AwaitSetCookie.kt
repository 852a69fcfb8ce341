package com.obnerex.community.service

import android.webkit.CookieManager
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Sets a cookie and suspends until the cookie manager tells whether it was set. Call it on a
 * thread with a looper (the main thread), where the answer is delivered.
 */
suspend fun CookieManager.awaitSetCookie(url: String, value: String): Boolean =
    suspendCancellableCoroutine { continuation ->
        setCookie(url, value) { isSet -> if (continuation.isActive) continuation.resume(isSet == true) }
    }
