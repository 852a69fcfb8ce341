/*
 * Robolectric tests of the launch screen. They cover loading the site and dismissing the splash,
 * the timed sequence of delay messages, the offline message, the screen shown for an outdated
 * WebView, and retrying after a failed access pre-check. A local server answers userinfo with a
 * delayed status each test can change, answers the auth configuration with one SSO URL, and serves
 * a plain page on every other path. Bars are read back as text with barTexts, and time is pushed
 * forward through the main looper with advance.
 */
package com.obnerex.community.activity

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.R
import com.obnerex.community.*
import com.obnerex.community.activity.model.ContentExperience
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.faultcheck.AccessFaultManager
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebSettings
import org.robolectric.shadows.ShadowWebView

/**
 * The message and action ids used inside a Material snackbar.
 */
private val barIds = setOf(R.id.snackbar_text, R.id.snackbar_action)

/** The texts of the bars (snackbars) shown over the main screen. */
fun barTexts(root: View): List<String> = when {
    // An empty text adds nothing, so an action without a label does not show up in the list.
    root is TextView && root.id in barIds -> listOfNotNull(root.text.toString().ifEmpty { null })
    // Walks the children depth first, so texts come out in view order, e.g. a message before its
    // "Retry" action.
    root is ViewGroup -> (0 until root.childCount).flatMap { barTexts(root.getChildAt(it)) }
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    /**
     * The dispatcher reads this on every userinfo request, so a test can change the status between
     * requests.
     */
    private var userInfoStatus = 200
    private val site = serveSite {
        // the API answers the access check after a while, as over a network
        if (it.path == "/services/oauth2/userinfo") MockResponse().setResponseCode(userInfoStatus).setHeadersDelay(500, TimeUnit.MILLISECONDS)
        else if (it.path == "/.well-known/auth-configuration") MockResponse().setBody("""{"ssoUrls":["http://idp.example.net/sso"]}""")
        else MockResponse().setBody("<html>Community</html>")
    }

    @After
    fun stopSite() {
        site.shutdown()
        GlobalServices.sdkManager.getUserAccountManager().clear()
        // Lets the user manager see the cleared accounts before the next test.
        runBlocking { GlobalServices.userManager.refresh() }
    }

    private fun advance(seconds: Long) {
        // Jumps the main looper's clock ahead and runs the tasks now due, then runs real time for
        // 100 ms so background work can post back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        idleFor(100)
    }

    @Test
    fun loadsTheSiteAndDismissesTheSplash() {
        val activity = launchMain().get()
        // The splash is up right after launch, before the page answers.
        assertEquals(View.VISIBLE, activity.binding.splash.visibility)
        val webView = firstTabOrNull(activity)!!.engine.webView
        // The first tab must load a URL under the configured site.
        assertTrue(idleUntil { (shadowOf(webView) as ShadowWebView).lastLoadedUrl?.startsWith(SITE) == true })
        playPage(activity, null)
        assertEquals(View.GONE, activity.binding.splash.visibility)
        // no menu: the single WebView
        assertTrue(idleUntil { activity.nativeNavigationManager.isReady() })
        // Without a menu there is exactly one fragment, and the bottom navigation stays hidden.
        assertEquals(1, activity.nativeNavigationManager.navFragmentManager.fragments.size)
        assertEquals(View.GONE, activity.binding.bottomNavigation.visibility)
        assertEquals(ContentExperience.SingleWebView, activity.viewModel.contentExperience.value)
        // the pre-check read the login server's auth configuration
        assertSoon(listOf("http://idp.example.net/sso")) { activity.authConfig?.ssoUrls }
    }

    @Test
    fun withNoAnswerTheSplashWalksItsDelayTextsToNotLoaded() {
        val activity = launchMain().get()
        val bar = activity.binding.coordinator
        // The steps add up to 3, 6, 10, 15 and 20 seconds after launch, and the bars are read
        // after each step.
        val seen = listOf(3L, 3L, 4L, 5L, 5L).map { advance(it); barTexts(bar) }
        assertEquals(listOf(
            listOf("Loading…"), listOf("Still loading…"), listOf("This is taking longer than usual…"), listOf("Almost there…"),
            listOf("The community is taking too long to load.", "Retry")), seen)
        // At 31 seconds the not-loaded message with Retry must be among the bars.
        advance(11)
        assertTrue(barTexts(bar).toString(), barTexts(bar).containsAll(listOf("The community couldn't be loaded.", "Retry")))
        // Content is shown even though the site never answered.
        assertEquals(true, activity.viewModel.shouldShowContent.value)
    }

    @Test
    fun offlineShowsTheOfflineTextWithRetry() {
        // No active network before launch.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = launchMain().get()
        // One second in, the offline bar shows while the splash stays up.
        advance(1)
        assertEquals(listOf("You're offline. Check your connection and retry.", "Retry"), barTexts(activity.binding.coordinator))
        assertEquals(View.VISIBLE, activity.binding.splash.visibility)
    }

    @Test
    fun anOldWebViewShowsTheUpdateScreenWithItsVersion() {
        // The same user agent with Chrome major version 70, which the activity must reject.
        ShadowWebSettings.setDefaultUserAgent(USER_AGENT.replace("Chrome/120", "Chrome/70"))
        // Built directly rather than through launchMain, which would reset the default user agent
        // and wait for a first tab.
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        assertTrue(idleUntil { activity.binding.invalidWebkit.visibility == View.VISIBLE })
        assertEquals(View.GONE, activity.binding.splash.visibility)
        // The update screen names the detected version in parentheses.
        assertTrue(activity.binding.invalidWebkitText.text.contains("(70)"))
    }

    @Test
    fun aFailedPrecheckOffersRetryWhichChecksAgain() {
        // The access check for the logged-in user fails with 403.
        userInfoStatus = 403
        logIn()
        val controller = launchMain()
        val retry = listOf("Something went wrong. Please retry.", "Retry")
        assertTrue(idleUntil { barTexts(controller.get().binding.coordinator) == retry })
        userInfoStatus = 200
        // Waits longer than AccessFaultManager.STALE_MS, with userinfo answering 200 again, before
        // retrying.
        idleFor(AccessFaultManager.STALE_MS + 100)
        val failed = controller.get()
        failed.binding.coordinator.findViewById<View>(R.id.snackbar_action).performClick()
        // Retry must replace the activity with a new instance that gets its first tab.
        assertTrue(idleUntil { controller.get() !== failed && firstTabOrNull(controller.get()) != null })
        playPage(controller.get(), null)
        // The second check passes, and the splash goes once the page plays.
        assertEquals(View.GONE, controller.get().binding.splash.visibility)
    }
}
