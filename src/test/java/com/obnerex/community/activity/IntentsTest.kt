/*
 * Robolectric tests of how the main activity reacts to a push message, to the deep-link intent of
 * its notification and to app broadcasts: WebView reset, bell refresh, user switch and logout
 * completion. Each test serves the site locally, launches the activity and usually plays the page.
 * Several tests log a user in, so asGuestWithoutSite stops the server, clears the stored accounts
 * and refreshes the user manager, so the next test starts signed out.
 */
package com.obnerex.community.activity

import android.app.NotificationManager
import android.content.Intent
import com.obnerex.community.*
import com.obnerex.community.ailtn.WebAppLoadingResult
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.deeplink.Source
import com.obnerex.community.navigation.CommunityWebViewFragment
import com.obnerex.community.push.PushPresenter
import com.salesforce.androidsdk.push.PushMessaging
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class IntentsTest {

    private val site = serveSite()

    /**
     * Limited to the app's own package, with the action built from a shared prefix and the given
     * name.
     */
    private fun broadcast(activity: CommunitiesWebviewActivity, action: String) =
        activity.sendBroadcast(Intent("com.salesforce.$action").setPackage(activity.packageName))

    @After
    fun asGuestWithoutSite() {
        site.shutdown()
        GlobalServices.sdkManager.getUserAccountManager().clear()
        // Makes the user manager see the cleared account store at once.
        runBlocking { GlobalServices.userManager.refresh() }
    }

    @Test
    fun pushShowsANotificationWhoseDeepLinkOpensItsPage() {
        val controller = launchMain(); val activity = controller.get()
        playPage(activity, null)
        val page = "http://localhost:8080/s/question/0D5"
        val data = mapOf("title" to "New answer", "url" to page)
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        // With nobody logged in the message must produce no notification, as the next assertion
        // checks.
        PushMessaging.onMessageReceived(data)
        assertEquals("none without a user", 0, notifications.allNotifications.size)
        logIn()
        PushMessaging.onMessageReceived(data)
        val notification = notifications.allNotifications.single()
        assertEquals("New answer", shadowOf(notification).contentTitle)
        val intent = shadowOf(notification.contentIntent).savedIntent
        // The notification's intent tags its deep link as coming from a notification.
        assertEquals(Source.Notification, intent.getParcelableExtra<Source>(PushPresenter.DEEP_LINK_SOURCE))
        // the push also refreshes the bell: the tab reloads, and the page bootstraps again
        val engine = firstTabOrNull(activity)!!.engine; val bridge = engine.internalBridgeJsInterface
        // The reload puts the bootstrap back to Waiting; the test then answers it with no menu.
        assertTrue(idleUntil { bridge.webAppBootstrap.value == WebAppLoadingResult.Waiting })
        bridge.webAppBootstrapDone(null)
        // Gives the reloaded page time to settle before the intent arrives.
        idleFor(1000)
        // Delivered to the running activity, the intent must load the pushed page in the existing
        // tab.
        controller.newIntent(intent)
        assertTrue(idleUntil { (shadowOf(engine.webView) as ShadowWebView).lastLoadedUrl == page })
    }

    @Test
    fun resetWebViewRecreatesTheActivity() {
        val controller = launchMain(); val activity = controller.get()
        broadcast(activity, "ACTION_RESET_WEBVIEW_IF_NEEDED")
        idleFor(500)
        // The broadcast must destroy the activity, and the controller must then hold a new
        // instance.
        assertTrue(activity.isDestroyed)
        assertNotSame(activity, controller.get())
    }

    @Test
    fun refreshBellReloadsTheTabsOnlyWhileVisible() {
        val controller = launchMain(); val activity = controller.get()
        playPage(activity, menuJson("Home", "Topics"))
        // Two menu items yield three bottom navigation items.
        assertTrue(idleUntil { activity.binding.bottomNavigation.menu.size() == 3 })
        // The second fragment's WebView, at index 1, is the one that shows Topics.
        val topics = shadowOf(activity.nativeNavigationManager.navFragmentManager.fragments
            .filterIsInstance<CommunityWebViewFragment>()[1].engine.webView) as ShadowWebView
        controller.pause().stop()
        broadcast(activity, "REFRESH_NOTIFICATION_BELL")
        idleFor(500)
        // While the activity is stopped, the bell broadcast must not load anything in the Topics
        // tab.
        assertEquals(null, topics.lastLoadedUrl)
        controller.start()
        broadcast(activity, "REFRESH_NOTIFICATION_BELL")
        // Once started again, the same broadcast must load the Topics target URL built by
        // menuJson.
        assertTrue(idleUntil { topics.lastLoadedUrl == "http://localhost:8080/s/topics" })
    }

    @Test
    fun userSwitchedRefreshesTheUserLogoutCompleteFinishesWithoutOne() {
        val activity = launchMain().get()
        playPage(activity, null)
        logIn()
        // With a user still stored, logout completion must leave the activity open.
        broadcast(activity, "LOGOUT_COMPLETE")
        idleFor(300)
        assertFalse("a user is still logged in", activity.isFinishing)
        GlobalServices.sdkManager.getUserAccountManager().clear()
        broadcast(activity, "USERSWITCHED")
        // A user switch with no account left must set this boolean extra on the activity's intent
        // and leave the user manager logged out.
        assertTrue(idleUntil { activity.intent.getBooleanExtra("come.salesforce.REQUEST_POST_NOTIFICATION", false) })
        assertFalse(GlobalServices.userManager.isLoggedIn.value)
        broadcast(activity, "LOGOUT_COMPLETE")
        // Now that no user remains, logout completion must finish the activity.
        assertTrue(idleUntil { activity.isFinishing })
    }
}
