/*
 * Tests the pieces login rests on without launching an activity. These are LoginErrorManager's
 * reading of errors from loaded URLs, setSidCookies and getHost on ReducedUserAccount, and the way
 * the login server follows the active site. The first two tests run inside runBlocking, so they
 * can call suspending functions directly.
 */
package com.obnerex.community.login

import android.webkit.CookieManager
import com.obnerex.community.activity.login.LoginError
import com.obnerex.community.activity.login.LoginErrorManager
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.idleUntil
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.ReducedUserAccount
import com.obnerex.community.service.setSidCookies
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the login rests on. */
@RunWith(RobolectricTestRunner::class)
class LoginRulesTest {

    @Test fun loginErrorsComeFromQueryOrFragmentUntilReset() = runBlocking {
        val manager = LoginErrorManager("https://c.example.com/s/")
        // Waits at most 100 ms for an error, so null means none is pending.
        val next = suspend { withTimeoutOrNull(100) { manager.onError().first() } }
        // None of these yields an error: a null URL, a login page without an error, and a mailto
        // URL even though its query has an error parameter.
        listOf(null, "https://c.example.com/s/login?startURL=%2Fs%2F", "mailto:a@b.example?error=x").forEach(manager::onLoadUrl)
        assertNull(next())
        // In the fragment form, the plus signs in error_description decode to spaces, and the
        // error carries the URL the manager was built with.
        manager.onLoadUrl("obnerexcommunity://auth/success#error=access_denied&error_description=no+way")
        assertEquals(LoginError("access_denied", "no way", "https://c.example.com/s/"), next())
        // After reset no error is pending, even though no newer error replaced the last one.
        manager.onReset()
        assertNull(next())
        // In the query form, a missing error_description gives a null description.
        manager.onLoadUrl("https://c.example.com/services/oauth2/authorize?error=server_error")
        assertEquals(LoginError("server_error", null, "https://c.example.com/s/"), next())
    }

    @Test fun sidCookiesNeedATokenAUrlAndAKey() = runBlocking {
        val url = "https://c.example.com/s/"
        val keys = mapOf("sidCookieName" to "sid", "cookie-clientSrc" to "1.2.3.4", "cookie-sid_Client" to "x1")
        // Each missing part fails and sets nothing: no token, no URL, or no cookie- key at all.
        assertFalse(setSidCookies(ReducedUserAccount(null, url, keys)))
        assertFalse(setSidCookies(ReducedUserAccount("tok", null, keys)))
        assertFalse(setSidCookies(ReducedUserAccount("tok", url, mapOf("other" to "v"))))
        assertNull(CookieManager.getInstance().getCookie(url))
        // Without sidCookieName no sid cookie is set, but the prefixed key still becomes clientSrc
        // with its value.
        assertTrue(setSidCookies(ReducedUserAccount("tok", url, mapOf("cookie-clientSrc" to "1.2.3.4"))))
        assertEquals("clientSrc=1.2.3.4", CookieManager.getInstance().getCookie(url))
        // A null cookie value is skipped, and the sid cookie takes its name from sidCookieName and
        // the token as its value.
        val full = mapOf("sidCookieName" to "sid", "cookie-clientSrc" to "1.2.3.4", "cookie-sid_Client" to null)
        assertTrue(setSidCookies(ReducedUserAccount("tok", "http://acme.example.com/s/", full)))
        // The cookies can be read both from the plain http path and from the https root of the
        // host.
        for (site in listOf("http://acme.example.com/s/", "https://acme.example.com/"))
            assertEquals("sid=tok; clientSrc=1.2.3.4", CookieManager.getInstance().getCookie(site))
        // The host entry: the community's origin; an unparsable URL stands for itself, none gives none
        assertEquals("https://c.example.com", ReducedUserAccount("tok", url, keys).getHost())
        assertEquals("not a url", ReducedUserAccount("tok", "not a url", keys).getHost())
        assertNull(ReducedUserAccount("tok", null, keys).getHost())
    }

    @Test fun loginServerFollowsTheActiveSite() {
        val servers = GlobalServices.sdkManager.getLoginServerManager()
        assertTrue(idleUntil { servers.selectedLoginServer?.url == "http://localhost:8080" })
        AppServices.mutableSites.upsert("other", "https://other.example.com/portal/s/", true, true, "aura")
        assertTrue(idleUntil { servers.selectedLoginServer?.url == "https://other.example.com/portal" })
    }
}
