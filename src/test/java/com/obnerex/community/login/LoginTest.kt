/*
 * Provides openLogin and callback, which the login tests share, and runs a whole login: the guest
 * menu, the login page, an OAuth callback and the member's main screen. openLogin invokes the main
 * activity's login action, takes the intent that action started and builds the login activity from
 * it. callback plays the server's redirect by handing the login WebView's client a request for the
 * custom-scheme callback URL. The test then checks each place the login stores its result: the
 * account manager's token, the cookie store, the event store, the user manager and the page
 * bridge's credentials.
 */
package com.obnerex.community.login

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.obnerex.community.R
import com.obnerex.community.SITE
import com.obnerex.community.assertSoon
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.loginAction
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.OauthBridgeInterface
import com.obnerex.community.firstTabOrNull
import com.obnerex.community.idleUntil
import com.obnerex.community.launchMain
import com.obnerex.community.marker.MarkerLevel
import com.obnerex.community.menuJson
import com.obnerex.community.model.User
import com.obnerex.community.playPage
import com.obnerex.community.serveSite
import com.obnerex.community.tabNames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main activity's login action, then the login activity it starts, with its page loaded. */
fun openLogin(main: CommunitiesWebviewActivity): CommunitiesLoginActivity {
    // loginAction returns a function, and the second pair of parentheses runs it.
    main.loginAction()()
    val intent = shadowOf(main).nextStartedActivity
    assertEquals(CommunitiesLoginActivity::class.java.name, intent.component?.className)
    // setup takes the activity through create, start and resume before returning it.
    return Robolectric.buildActivity(CommunitiesLoginActivity::class.java, intent).setup().get()
}

/** The login server redirects the login WebView to the OAuth callback with [fragment]. */
fun callback(login: CommunitiesLoginActivity, fragment: String): Boolean {
    val webView = login.findViewById<WebView>(R.id.oauth_webview)
    // A minimal request marked as a main-frame redirect without a user gesture, the way a server
    // redirect arrives.
    val request = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("obnerexcommunity://auth/success#$fragment")
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    // Returns whether the client handled the URL itself instead of letting the WebView load it.
    return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request)
}

/** Log in from the login action through the OAuth callback to the main activity. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test fun loginActionSignsInThroughTheCallback() {
        val site = serveSite()
        val main = launchMain().get()
        playPage(main, menuJson("Home", "Join"))
        // The guest menu's two items are followed by the Log In tab.
        assertSoon(listOf("Home", "Join", "Log In")) { main.tabNames() }
        val login = openLogin(main)
        val page = shadowOf(login.findViewById<WebView>(R.id.oauth_webview)).lastLoadedUrl
        assertTrue(page, page.startsWith("http://localhost:8080/services/oauth2/authorize?"))
        assertTrue(page, page.contains("redirect_uri=obnerexcommunity%3A%2F%2Fauth%2Fsuccess"))

        // The fragment is URL-encoded, so 00Dtok%21n arrives as the token 00Dtok!n.
        assertTrue(callback(login, "access_token=00Dtok%21n&instance_url=http%3A%2F%2Flocalhost%3A8080" +
            "&id=http%3A%2F%2Flocalhost%3A8080%2Fid%2F00D1%2F0051&community_url=http%3A%2F%2Flocalhost%3A8080%2Fs%2F" +
            "&sidCookieName=sid&cookie-clientSrc=1.2.3.4&cookie-sid_Client=x1"))
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept in next once
        // seen; the next != null check stops later polls from overwriting it with null.
        assertTrue(idleUntil { next != null || shadowOf(login).nextStartedActivity.also { next = it } != null })
        assertEquals(CommunitiesWebviewActivity::class.java.name, next!!.component?.className)
        assertEquals("00Dtok!n", GlobalServices.sdkManager.getUserAccountManager().currentUser?.authToken)
        // orEmpty turns a null cookie string into an empty one, so the checks below fail with the
        // cookie text as their message rather than with an exception.
        val cookies = CookieManager.getInstance().getCookie(SITE).orEmpty()
        listOf("sid=00Dtok!n", "clientSrc=1.2.3.4", "sid_Client=x1").forEach { assertTrue(cookies, it in cookies) }
        assertTrue(GlobalServices.communityEventStoreManager.events.any { it.name == "NativeLoginAuthenticated" && it.level == MarkerLevel.Info })
        assertTrue(GlobalServices.userManager.user is User.LoggedIn)
        // The page reads the new token through the bridge of the tab that was already open before
        // login.
        val bridge = shadowOf(firstTabOrNull(main)!!.engine.webView).getJavascriptInterface("_communityCordovaBridge") as OauthBridgeInterface
        assertTrue(bridge.getAuthCredentials().contains("\"accessToken\":\"00Dtok!n\""))
        // the main screen that follows builds its tabs from the member's menu, not the guest's
        val member = launchMain(next).get()
        playPage(member, menuJson("Home", "Feed", "Messages"))
        assertSoon(listOf("Home", "Feed", "Messages", "Log In")) { member.tabNames() }
        site.shutdown()
    }
}
