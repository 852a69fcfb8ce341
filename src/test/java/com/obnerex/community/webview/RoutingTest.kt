/*
 * Feeds URLs to the first tab's WebViewClient.shouldOverrideUrlLoading and checks where each goes:
 * kept in the WebView, sent out with ACTION_VIEW, to SharedCookieActivity or to the login
 * activity. The served site counts userinfo calls and answers with the current status, so the test
 * can turn the access check from allowed to refused, and two stored Url rows steer their paths.
 */
package com.obnerex.community.webview

import android.content.Intent
import android.webkit.WebViewClient
import com.obnerex.community.*
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.service.PlayPubServices
import com.obnerex.community.sharedcookie.SharedCookieActivity
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tab's WebView and the class of each URL it is about to open. */
@RunWith(RobolectricTestRunner::class)
class RoutingTest {
    private fun noAccount() = GlobalServices.sdkManager.getUserAccountManager().currentUser == null

    @Test fun eachClassOfUrlGoesWhereItsClassSays() {
        var status = 200
        var checks = 0
        // Every path answers with status; only userinfo requests are counted.
        val site = serveSite { if (it.path == "/services/oauth2/userinfo") checks++; MockResponse().setResponseCode(status) }
        val activity = launchMain().get()
        playPage(activity, null)
        val engine = firstTabOrNull(activity)!!.engine
        val webView = engine.webView
        assertTrue(webView.settings.javaScriptEnabled)
        for (name in listOf("_NativeInternalBridge", "_communityCordovaBridge", "_NativeBridge", "_NativePromiseBridge"))
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name))
        PlayPubServices.database.urlQueries.insert(null, "http://localhost:8080/s/shared", "SharedCookie")
        PlayPubServices.database.urlQueries.insert(null, "http://localhost:8080/s/inapp", "InAppBrowser")
        val shadow = shadowOf(activity)
        // Drains earlier started activities, asserts that the WebView keeps the load exactly when
        // loads is true, and returns what was started within 300 ms, or null.
        fun route(url: String, loads: Boolean = false): Intent? {
            while (shadow.nextStartedActivity != null) Unit
            assertEquals(url, loads, !(engine.webviewClient as WebViewClient).shouldOverrideUrlLoading(webView, url))
            idleFor(300)
            return shadow.nextStartedActivity
        }
        assertNull(route("http://localhost:8080/s/topics", loads = true))
        // tel:, another host and the stored InAppBrowser path all leave the app as ACTION_VIEW of
        // the same URL.
        for (url in listOf("tel:123", "https://other.example.org/x", "http://localhost:8080/s/inapp?a=1"))
            route(url)!!.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(url, it.dataString) }
        assertEquals(SharedCookieActivity::class.java.name, route("http://localhost:8080/s/shared")!!.component!!.className)
        val frontdoor = "http://localhost:8080/secur/frontdoor.jsp?sid=x"
        // With no account the front door opens the login activity.
        assertEquals(CommunitiesLoginActivity::class.java.name, route(frontdoor)!!.component!!.className)

        // Once signed in, the front door is first checked against userinfo, exactly once, before
        // it loads.
        logIn()
        route(frontdoor)
        assertTrue(idleUntil { checks == 1 })
        assertTrue(idleUntil { shadowOf(webView).lastLoadedUrl == frontdoor }) // the session refresh loads once checked
        idleFor(500)
        assertTrue(GlobalServices.userManager.isLoggedIn.value)
        // Waiting past STALE_MS forces a fresh check; with 401 that check removes the account,
        // making two userinfo calls in all.
        idleFor(AccessFaultManager.STALE_MS + 100) // the access check's answer is shared
        status = 401
        route(frontdoor)
        assertTrue(idleUntil { noAccount() })
        assertEquals(2, checks)

        logIn()
        // logout.jsp removes the account too.
        route("http://localhost:8080/secur/logout.jsp")
        assertTrue(idleUntil { noAccount() })
        site.shutdown()
    }
}
