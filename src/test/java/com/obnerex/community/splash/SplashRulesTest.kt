/*
 * Checks two plain rules without an Android runner. The first is how splash error stages rank and
 * which of them a JavaScript callback may clear. The second is how WebkitManager derives a WebView
 * version from a user agent string and a minimum.
 */
package com.obnerex.community.splash

import com.obnerex.community.activity.isDismissableByJavaScriptCallback
import com.obnerex.community.splash.Stage.Error.*
import com.obnerex.community.webview.WebkitManager
import com.obnerex.community.webview.WebkitManager.Version
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class SplashRulesTest {

    @Test
    fun errorRanksAndWhichTheCallbackClears() {
        // The errors are listed lowest to highest, and every one of them also compares greater
        // than null.
        val ranked = listOf(LoadingTimedOut, SurfaceApiDisabled, NetworkConnectivityLost, PrecheckFailed,
            TestConnectionError(1), WebkitVersionTooLow(Version.Invalid(84, 70)))
        ranked.forEach { assertTrue(it > null) }
        ranked.zipWithNext { low, high -> assertTrue(low < high && high > low) }
        assertEquals(listOf(LoadingTimedOut, NetworkConnectivityLost), ranked.filter(::isDismissableByJavaScriptCallback))
    }

    private fun version(userAgent: String) = runBlocking { WebkitManager().apply { setVersionFromUserAgent(userAgent) }.getVersion() }

    @Test
    fun webViewVersionIsChromesMajorVersionAgainstTheMinimumAndOnlyTheFirstIsKept() = runBlocking {
        // The major number after the version token, matched case-insensitively, is compared with
        // the minimum 84. Version 83 gives Invalid(84, 83), and a user agent without the token
        // gives Invalid(84, null).
        assertEquals(Version.Valid(120), version("Mozilla/5.0 Chrome/120.0.6099.230 Mobile"))
        assertEquals(Version.Valid(84), version("x CHROME/84.0.1 y"))
        assertEquals(Version.Invalid(84, 83), version("Chrome/83.0.4103"))
        assertEquals(Version.Invalid(84, null), version("Mozilla/5.0 AppleWebKit/537"))
        val manager = WebkitManager()
        // The first version set is kept: setVersion(120) after 70 still leaves Invalid(84, 70).
        manager.setVersionFromUserAgent("Chrome/70.0")
        manager.setVersion(120)
        assertEquals(Version.Invalid(84, 70), manager.getVersion())
    }
}
