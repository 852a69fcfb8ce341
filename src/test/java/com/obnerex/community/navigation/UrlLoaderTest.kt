/*
 * Drives UrlLoader2Impl through its load modes against a WebView whose loadUrl only records the
 * URL and moves the current location, so the loads list counts the real loads. One fake object
 * answers both page callback interfaces. Its bootstrap and auth-required answers are
 * CompletableDeferreds that the test completes to release suspended loads in a chosen order. run
 * starts a block on BackgroundScope and idles until it finishes, because the loader's work runs
 * asynchronously.
 */
package com.obnerex.community.navigation

import android.webkit.*
import com.obnerex.community.*
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.navigation.urlloader.*
import com.obnerex.community.navigation.urlloader.LoadUrlMode.*
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.*
import com.obnerex.community.uri.urlloader.AuthRequiredCallback
import java.net.URI
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

/** UrlLoader2Impl's loads by mode and state, through a real WebViewUrlLoader. */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class UrlLoaderTest {
    // Holds every URL handed to the WebView, in order; its size is the number of real loads so
    // far.
    private val loads = mutableListOf<String>()
    // Declared as a var so the second phase can swap in a fresh, uncompleted deferred and hold the
    // next load at its bootstrap wait.
    private var bootstrap = CompletableDeferred<String?>()
    private val authRequired = CompletableDeferred<Boolean>()
    private val page = object : UrlLoaderCallback, AuthRequiredCallback {
        override suspend fun reset() {}
        override suspend fun awaitBootstrapped() = bootstrap.await()
        override suspend fun awaitVisuallyReady() {}
        override suspend fun awaitJSReady() {}
        override suspend fun awaitIsAuthRequired() = authRequired.await()
    }

    // The test fails if the block does not finish while idling. getCompleted then returns the
    // block's value or rethrows its exception.
    private fun <T> run(block: suspend () -> T): T =
        BackgroundScope.async { block() }.also { job -> assertTrue(idleUntil { job.isCompleted }) }.getCompleted()

    @Test fun modesLoadOnlyWhenTheirStateSaysSo() {
        val home = URI(SITE)
        var current: URI? = null
        val webView = object : WebView(RuntimeEnvironment.getApplication()) {
            // The override only records the URL, so no page really loads and the fake callbacks
            // alone decide when a load is done.
            override fun loadUrl(url: String) { loads += url; current = URI(url) }
        }
        // The { current } lambda gives the loader the WebView's present URL on each call.
        val loader = UrlLoader2Impl({ current }, home, FrontDoorManager(GlobalServices.userManager),
            GlobalServices.markerScope, WebViewUrlLoader(webView, page, page), page, page)
        fun load(mode: LoadUrlMode) = run { loader.loadUrl(mode) }
        // Completing bootstrap with "{}" lets the first Location load finish, and the same string
        // comes back as its nativeNavigationJson.
        bootstrap.complete("{}")
        assertEquals("{}", (load(Location) as LoadUrlResult.LoadedUrl).nativeNavigationJson)
        // The page is already loaded, so this second Location makes no new load. The four expected
        // entries come from the first Location, Home from /topics, ForceLocation (at home again by
        // then) and Force.
        load(Location)
        current = URI("$SITE?tab=1")
        assertTrue(load(Home) is LoadUrlResult.LoadedUrl) // already home: the loaded state stays
        current = URI("${SITE}topics")
        load(Home)
        load(ForceLocation)
        load(Force(URI("${SITE}a")))
        assertEquals(listOf(SITE, SITE, SITE, "${SITE}a"), loads)

        // In the second phase, a fresh bootstrap makes the next load call loadUrl and then wait.
        // This is why loads reaches 5 while first is still pending.
        bootstrap = CompletableDeferred()
        val first = BackgroundScope.async { loader.loadUrl(ForceLocation) }
        assertTrue(idleUntil { loads.size == 5 })
        // While that load is pending, even a Force load returns Loading and never calls loadUrl.
        assertSame(LoadUrlResult.UrlNotLoaded.Loading, load(Force(home)))
        // Completing authRequired with true ends the pending load as AuthRequired. Later
        // ForceLocation calls return AuthRequired without loading, so loads stays at 5 until reset
        // clears that state and Location loads a sixth time.
        authRequired.complete(true)
        assertTrue(idleUntil { first.isCompleted })
        assertSame(LoadUrlResult.AuthRequired, first.getCompleted())
        assertSame(LoadUrlResult.AuthRequired, load(ForceLocation))
        assertEquals(5, loads.size)
        run { loader.reset() }
        load(Location)
        assertEquals(6, loads.size)
    }
}
