/*
 * Drives the app review plugin the way a page does, through the JavaScript interface that the
 * first tab's WebView registers as appReviewService, and checks the callback script the app
 * evaluates in reply. Before any call, the plugin's launcher is replaced with one built on
 * FakeReviewManager, so no real review flow runs.
 */
package com.obnerex.community.devmenu

import com.google.android.play.core.review.testing.FakeReviewManager
import com.obnerex.community.*
import com.salesforce.nimbus.NimbusBridge
import com.salesforce.nimbus.plugin.appreviewservice.AppReviewLauncherImpl
import com.salesforce.nimbus.plugin.appreviewservice.AppReviewService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppReviewTest {
    @Test fun pageRequestsAReview() {
        val site = serveSite()
        val activity = launchMain().get()
        val webView = shadowOf(firstTabOrNull(activity)!!.engine.webView)
        // The page's side of the Nimbus bridge
        val bridge = webView.getJavascriptInterface("appReviewService") as NimbusBridge.PluginInterface
        val plugin = bridge.plugin as AppReviewService
        plugin.appReviewLauncher = AppReviewLauncherImpl(FakeReviewManager(activity))
        fun call(id: String): String? {
            bridge.call("requestAppReview", """{"ignoreIfAlreadyRequestedForCurrentVersion":true}""", id)
            // Only the last evaluated script is kept, so the wait looks for this call's id inside
            // the callback's arguments; because the ids differ, the second call cannot match the
            // first reply.
            idleUntil { webView.lastEvaluatedJavascript?.contains("(\"$id\"") == true }
            return webView.lastEvaluatedJavascript
        }
        assertEquals("window.nimbusCallback && nimbusCallback(\"1\", null, null)", call("1"))
        // With ignoreIfAlreadyRequestedForCurrentVersion set, the repeat request fails with an
        // error code instead of a null error.
        assertTrue(call("2")!!.contains("\"code\":\"ALREADY_REQUESTED_FOR_CURRENT_APP_VERSION\""))
        site.shutdown()
    }
}
