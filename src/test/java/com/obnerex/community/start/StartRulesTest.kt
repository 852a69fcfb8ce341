/*
 * Checks start-up rules as plain functions. The first is deriving the login URL from a site URL.
 * The second is classifying a parsed app configuration as a publisher or a playground build. The
 * third is DedupeJob's caching of fetched values per parameter. facade builds a minimal YAML
 * configuration and appends a servers block, so the cases differ only in their servers.
 */
package com.obnerex.community.start

import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.getBuildTypeX
import com.mobilecommunities.facade.extensions.isPlayground
import com.mobilecommunities.facade.extensions.toLogin
import com.obnerex.community.service.DedupeJob
import com.salesforce.mysalesforce.facade.api.yaml.AndroidFacade3
import com.salesforce.mysalesforce.facade.api.yaml.compat.asCompat
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartRulesTest {

    @Test
    fun loginUrlDropsTheSlashSPathOnlyWhenTheSiteHasOne() {
        // With true, a final /s or /s/ segment, the query and the fragment are removed, so
        // /club/s?lang=en#top becomes /club. With false, /club/s/ only loses its trailing slash,
        // and /news/ also just loses the slash.
        assertEquals("http://localhost:8080", URI("http://localhost:8080/s/").toLogin(true).toString())
        assertEquals("https://x.example.com/club", URI("https://x.example.com/club/s?lang=en#top").toLogin(true).toString())
        assertEquals("https://x.example.com/club/s", URI("https://x.example.com/club/s/").toLogin(false).toString())
        assertEquals("https://x.example.com/news", URI("https://x.example.com/news/").toLogin(true).toString())
    }

    /**
     * The servers text begins with a newline and two spaces so that it nests under features.
     */
    private fun facade(servers: String) = AndroidFacade3.parse(
        """
        public: {name: A, id: a}
        platform: Android
        features:
          auth: {consumerKey: k, callbackUrl: "a://cb"}
          crashes: {appCenter: {appSecret: s, owner: o, name: n}}
        """.trimIndent() + servers
    ).asCompat()

    @Test
    fun buildTypeIsPublisherWithANonSandboxServerElsePlayground() {
        // The non-sandbox server becomes communityServer and the sandbox one sandboxServer, even
        // though the sandbox is listed first.
        val both = facade("\n  servers:\n    - {url: \"http://s/\", sandbox: true}\n    - {url: \"http://m/s/\"}").getBuildTypeX()
        assertEquals(listOf("http://m/s/", "http://s/"), (both as BuildTypeX.Publisher).let { listOf(it.communityServer.url, it.sandboxServer?.url) })
        assertEquals(null, (facade("\n  servers: [{url: \"http://m/\"}]").getBuildTypeX() as BuildTypeX.Publisher).sandboxServer)
        // No servers at all, or only a sandbox server, makes a playground build.
        assertTrue(isPlayground(facade("")))
        assertTrue(isPlayground(facade("\n  servers: [{url: \"http://s/\", sandbox: true}]")))
    }

    @Test
    fun dedupeJobReusesAFreshValueAndRefetchesWhenStaleOrTheParameterChanges() = runBlocking {
        var fetches = 0
        var fail = false
        // The fetcher counts its calls and returns param#count. Entries go stale after 300 ms, as
        // the 400 ms sleep shows. The key lowercases, so "A" reuses "a", and a null key becomes
        // "".
        val job = DedupeJob.withParamFetcher({ p: String -> fetches++; if (fail) error("down"); "$p#$fetches" }, 300, { it?.lowercase() ?: "" })
        assertEquals("a#1", job.get("a"))
        assertEquals("a#1", job.get("A"))
        // Returning to "a" after "b" fetches again, so only the last parameter's value is reused.
        assertEquals("b#2", job.get("b"))
        assertEquals("a#3", job.get("a"))
        Thread.sleep(400)
        fail = true
        // a failed refetch keeps the last value, and the next call tries again
        assertEquals("a#3", job.get("a"))
        fail = false
        assertEquals("a#5", job.get("a"))
        assertEquals(5, fetches)
        // a failed fetch for another parameter fails: the value kept is not its own
        fail = true
        assertTrue(runCatching { job.get("c") }.isFailure)
    }
}
