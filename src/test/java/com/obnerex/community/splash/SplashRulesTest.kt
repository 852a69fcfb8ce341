package com.obnerex.community.splash

import com.obnerex.community.activity.isDismissableByJavaScriptCallback
import com.obnerex.community.webview.WebkitManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SplashRulesTest {

    @Test
    fun errorsRankAboveNoneAndInOrderAndOnlySlowOrOfflineLoadsAreClearedByTheCallback() {
        val tooLow = Stage.Error.WebkitVersionTooLow(WebkitManager.Version.Invalid(84, 70))
        val ranked = listOf(Stage.Error.LoadingTimedOut, Stage.Error.SurfaceApiDisabled, Stage.Error.NetworkConnectivityLost,
            Stage.Error.PrecheckFailed, Stage.Error.TestConnectionError(1), tooLow)
        ranked.forEach { assertTrue(it > null) }
        ranked.zipWithNext { low, high -> assertTrue("$low < $high", low < high && high > low) }
        assertEquals(0, Stage.Error.TestConnectionError(1).compareTo(Stage.Error.TestConnectionError(2)))
        assertEquals(listOf(Stage.Error.LoadingTimedOut, Stage.Error.NetworkConnectivityLost), ranked.filter(::isDismissableByJavaScriptCallback))
    }

    private fun version(userAgent: String, setUp: WebkitManager.() -> Unit = {}) =
        runBlocking { WebkitManager().apply(setUp).apply { setVersionFromUserAgent(userAgent) }.getVersion() }

    @Test
    fun theWebViewVersionIsChromesMajorVersionAgainstTheMinimum() {
        assertEquals(WebkitManager.Version.Valid(120), version("Mozilla/5.0 AppleWebKit/537.36 Chrome/120.0.6099.230 Mobile"))
        assertEquals(WebkitManager.Version.Valid(84), version("x CHROME/84.0.1 y"))
        assertEquals(WebkitManager.Version.Invalid(84, 83), version("Chrome/83.0.4103"))
        assertEquals(WebkitManager.Version.Invalid(84, null), version("Mozilla/5.0 AppleWebKit/537.36"))
        assertEquals(WebkitManager.Version.Invalid(90, 85), version("Chrome/85.0") { minVersion = 90 })
    }

    @Test
    fun onlyTheFirstVersionIsKeptUntilReset() = runBlocking {
        val manager = WebkitManager()
        manager.setVersionFromUserAgent("Chrome/70.0")
        manager.setVersion(120)
        assertEquals(WebkitManager.Version.Invalid(84, 70), manager.getVersion())
        manager.reset()
        manager.setVersion(120)
        assertEquals(WebkitManager.Version.Valid(120), manager.getVersion())
    }
}
