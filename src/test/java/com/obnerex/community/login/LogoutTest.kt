/*
 * Logs a user in and opens the main activity. It then calls logoutCurrentUser on the first tab's
 * page bridge, as the page would. Finally it checks the user manager, the account manager, the
 * cookie store, the image cache and the next started activity.
 */
package com.obnerex.community.login

import android.webkit.CookieManager
import com.obnerex.community.SITE
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.OauthBridgeInterface
import com.obnerex.community.firstTabOrNull
import com.obnerex.community.idleUntil
import com.obnerex.community.launchMain
import com.obnerex.community.logIn
import com.obnerex.community.model.AuthState
import com.obnerex.community.serveSite
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's bridge logs the user out. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    @Test fun bridgeLogoutClearsTheUserAndShowsTheLogin() {
        val site = serveSite()
        logIn()
        val main = launchMain().get()
        // A session cookie for the site, which the logout must remove.
        CookieManager.getInstance().setCookie(SITE, "sid=00Dtoken!abc")
        // A file in an images folder of the cache; the logout must delete the folder.
        val images = File(main.cacheDir, "images/005000000000001").apply { mkdirs(); resolve("a.png").writeText("x") }
        val bridge = shadowOf(firstTabOrNull(main)!!.engine.webView).getJavascriptInterface("_communityCordovaBridge") as OauthBridgeInterface
        bridge.logoutCurrentUser()
        // Both the change of auth state and the deletion happen asynchronously, so the wait covers
        // both.
        assertTrue(idleUntil { GlobalServices.userManager.authState == AuthState.NotLoggedIn && !images.exists() })
        assertFalse(GlobalServices.userManager.isLoggedIn.value)
        assertNull(GlobalServices.sdkManager.getUserAccountManager().currentUser)
        assertNull(CookieManager.getInstance().getCookie(SITE))
        // The login activity is started once the user is gone.
        assertEquals(CommunitiesLoginActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
        site.shutdown()
    }
}
