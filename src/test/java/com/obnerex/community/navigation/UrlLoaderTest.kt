package com.obnerex.community.navigation

import android.webkit.CookieManager
import android.webkit.WebView
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.idleUntil
import com.obnerex.community.logIn
import com.obnerex.community.navigation.urlloader.*
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.ReducedUserAccount
import com.obnerex.community.service.setSidCookies
import com.obnerex.community.uri.urlloader.AuthRequiredCallback
import java.net.URI
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** UrlLoader2Impl's choice of load by mode and state, through a real WebViewUrlLoader; the sid cookies. */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class UrlLoaderTest {
    private val loads = mutableListOf<String>()
    private var current: URI? = null
    private var bootstrap = CompletableDeferred<String?>()
    private val authRequired = CompletableDeferred<Boolean>()
    private val page = object : UrlLoaderCallback {
        override suspend fun reset() {}
        override suspend fun awaitBootstrapped() = bootstrap.await()
        override suspend fun awaitVisuallyReady() {}
        override suspend fun awaitJSReady() {}
    }
    private val auth = object : AuthRequiredCallback { override suspend fun awaitIsAuthRequired() = authRequired.await() }

    private fun <T> run(block: suspend () -> T): T {
        val job = BackgroundScope.async { block() }
        assertTrue(idleUntil { job.isCompleted })
        return job.getCompleted()
    }

    @Test fun modesLoadOnlyWhenTheirStateSaysSo() {
        val home = URI("http://localhost:8080/s/")
        val webView = object : WebView(RuntimeEnvironment.getApplication()) {
            override fun loadUrl(url: String) { loads += url; current = URI(url) }
        }
        val loader = UrlLoader2Impl({ current }, home, FrontDoorManager(GlobalServices.userManager),
            GlobalServices.markerScope, WebViewUrlLoader(webView, page, auth), auth, page)
        bootstrap.complete("{}")
        assertEquals("{}", (run { loader.loadUrl(LoadUrlMode.Location) } as LoadUrlResult.LoadedUrl).nativeNavigationJson)
        run { loader.loadUrl(LoadUrlMode.Location) }
        current = URI("http://localhost:8080/s/?tab=1")
        assertSame(LoadUrlResult.UrlNotLoaded.NotLoaded, run { loader.loadUrl(LoadUrlMode.Home) })
        assertEquals(1, loads.size)
        current = URI("http://localhost:8080/s/topics")
        run { loader.loadUrl(LoadUrlMode.Home) }
        run { loader.loadUrl(LoadUrlMode.ForceLocation) }
        run { loader.loadUrl(LoadUrlMode.Force(URI("http://localhost:8080/s/a"))) }
        logIn()
        run { loader.loadUrl(LoadUrlMode.Frontdoor) }
        assertEquals(listOf(home, home, home, "http://localhost:8080/s/a").map { it.toString() }, loads.take(4))
        assertTrue(loads[4], loads[4].startsWith("http://localhost:8080/s/secur/frontdoor.jsp?sid="))

        bootstrap = CompletableDeferred()
        val first = BackgroundScope.async { loader.loadUrl(LoadUrlMode.ForceLocation) }
        assertTrue(idleUntil { loads.size == 6 })
        assertSame(LoadUrlResult.UrlNotLoaded.Loading, run { loader.loadUrl(LoadUrlMode.Force(home)) })
        authRequired.complete(true)
        assertTrue(idleUntil { first.isCompleted })
        assertSame(LoadUrlResult.AuthRequired, first.getCompleted())
        assertSame(LoadUrlResult.AuthRequired, run { loader.loadUrl(LoadUrlMode.ForceLocation) })
        assertEquals(6, loads.size)
        run { loader.reset() }
        run { loader.loadUrl(LoadUrlMode.Location) }
        assertEquals(7, loads.size)
    }

    @Test fun sidCookiesAreSetOnlyFromAFullAccount() {
        val cookies = CookieManager.getInstance()
        val values = mapOf("sidCookieName" to "sid", "cookie-clientSrc" to "1.2.3.4", "cookie-sid_Client" to null)
        assertFalse(run { setSidCookies(ReducedUserAccount(null, "http://localhost:8080/s/", values)) })
        assertFalse(run { setSidCookies(ReducedUserAccount("tok", null, values)) })
        assertFalse(run { setSidCookies(ReducedUserAccount("tok", "http://localhost:8080/s/", mapOf("other" to "x"))) })
        assertNull(cookies.getCookie("http://localhost:8080/s/"))
        assertTrue(run { setSidCookies(ReducedUserAccount("tok", "http://acme.example.com/s/", values)) })
        for (url in listOf("http://acme.example.com/s/", "https://acme.example.com/")) {
            val set = cookies.getCookie(url)
            assertTrue(set, set.contains("sid=tok") && set.contains("clientSrc=1.2.3.4") && !set.contains("sid_Client"))
        }
    }
}
