package com.obnerex.community

import android.content.Intent
import android.os.Looper
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.navigation.CommunityWebViewFragment
import com.salesforce.androidsdk.accounts.UserAccount
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebSettings

/** The device's WebView version: Robolectric's WebView has none of its own. */
const val USER_AGENT =
    "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.230 Mobile Safari/537.36"

/** The site that facade.yaml names, served on this machine. */
const val SITE = "http://localhost:8080/s/"

/** A menu as the page hands it over with webAppBootstrapDone. */
fun menuJson(vararg names: String): String = names.joinToString(",", """{"menuItems":[""", "]}") {
    """{"name":"$it","targetUrl":"http://localhost:8080/s/${it.lowercase()}"}"""
}

/**
 * Serves the configured site on port 8080; [answer] decides each response (default: a plain
 * page). Stop it with shutdown().
 */
fun serveSite(answer: (RecordedRequest) -> MockResponse = { MockResponse().setBody("<html>Community</html>") }) =
    MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        start(8080)
    }

/** Runs the main looper until [done] holds or [timeoutMs] passes; returns whether it held. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return done()
}

/** Asserts that [actual] comes to equal [expected] while the main looper runs (background work included). */
fun <T> assertSoon(expected: T, actual: () -> T) {
    idleUntil { actual() == expected }
    org.junit.Assert.assertEquals(expected, actual())
}

/** Runs the main looper for [ms] of real time (background work included). */
fun idleFor(ms: Long) {
    idleUntil(ms) { false }
}

/** Stores a signed-in account as the sign-in stand-in does after the OAuth callback. */
fun logIn(token: String = "00Dtoken!abc") {
    val account = UserAccount(
        authToken = token,
        loginServer = "http://localhost:8080",
        idUrl = "http://localhost:8080/id/00D/005",
        instanceServer = "http://localhost:8080",
        orgId = "00D000000000001",
        userId = "005000000000001",
        username = "user@example.com",
        accountName = "user@example.com",
        communityUrl = SITE,
        additionalOauthValues = mapOf("sidCookieName" to "sid", "cookie-clientSrc" to "1.2.3.4", "cookie-sid_Client" to "x0001")
    )
    GlobalServices.sdkManager.getUserAccountManager().storeAccount(account)
    runBlocking { GlobalServices.userManager.refresh() }
}

/** Opens the launcher activity (with [intent] when given) with the device's WebView in place and lets it start. */
fun launchMain(intent: Intent? = null): ActivityController<CommunitiesWebviewActivity> {
    ShadowWebSettings.setDefaultUserAgent(USER_AGENT)
    val controller = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, intent).setup()
    check(idleUntil { firstTabOrNull(controller.get()) != null }) { "no first tab" }
    return controller
}

/** The titles of the bottom navigation's items. */
fun CommunitiesWebviewActivity.tabNames() = binding.bottomNavigation.menu.let { menu -> (0 until menu.size()).map { menu.getItem(it).title.toString() } }

fun firstTabOrNull(activity: CommunitiesWebviewActivity): CommunityWebViewFragment? =
    runCatching { runBlocking { kotlinx.coroutines.withTimeoutOrNull(50) { activity.nativeNavigationManager.first() } } }.getOrNull()

/** Plays the page: its bootstrap hands over [menu] (null: no native navigation), then it has loaded. */
fun playPage(activity: CommunitiesWebviewActivity, menu: String?) {
    val bridge = firstTabOrNull(activity)!!.engine.internalBridgeJsInterface
    bridge.webAppBootstrapDone(menu)
    bridge.webAppPageLoadDone(true)
    check(idleUntil { activity.viewModel.shouldShowContent.value == true }) { "the content is not shown" }
}
