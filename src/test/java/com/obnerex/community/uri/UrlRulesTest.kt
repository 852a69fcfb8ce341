/*
 * Checks how MatchLocationManagerImpl classes URLs from a fixed UrlManagementCompat plus a
 * replaceable list of stored Url rows, comparing each result by the simple name of its class; the
 * second test covers the URI helpers for domains and allow lists.
 */
package com.obnerex.community.uri

import com.obnerex.community.SITE
import com.obnerex.community.data.Url
import com.salesforce.androidsdk.util.AuthConfigUtil
import com.salesforce.obnerex.facade.api.UrlManagementCompat
import java.net.URI
import org.junit.Assert.*
import org.junit.Test

private const val F = "https://acme.force.com"

/** The rules that class a URL: MatchLocationManagerImpl's order, then the URL management rules. */
class UrlRulesTest {
    /**
     * Per the expectations below, these six lists give in turn WithinApp, External,
     * ExternalBrowser, InAppBrowser, SharedCookie and WithinApp.
     */
    private val rules = UrlManagementCompat(listOf("https://help.example.com/docs"), listOf("*.maps.example.com"),
        listOf("$F/s/print"), listOf("https://video.example.com"), listOf("https://shop.example.com"), listOf("*.partner.org"))
    private var stored = listOf<Url>()
    /**
     * The lambdas are read on every match, so reassigning stored later takes effect without
     * rebuilding match.
     */
    private val match = MatchLocationManagerImpl(ManagedUrlManager({ rules }, { stored }, { "$F/s/" }))
    private fun cls(url: String) =
        match.matchLocation(url, AuthConfigUtil.MyDomainAuthConfig(listOf("https://idp.example.net/saml")))::class.simpleName

    @Test fun urlsAreClassedInOrder() {
        // A maps host named only inside a query string does not count, so that URL falls through
        // to ExternalBrowser; *.partner.org matches a.partner.org but not partner.org itself.
        val expected = mapOf(
            "$F/secur/logout.jsp?retURL=/secur/frontdoor.jsp" to "Logout",
            "$F/secur/frontdoor.jsp?retURL=/s/" to "FrontDoor",
            "$F/services/identity/mobileauthredirect" to "FrontDoor",
            "$F/services/auth/sso/idp" to "FrontDoor",
            "https://idp.example.net/saml?x=1" to "FrontDoor",
            "mailto:a@b.c" to "External",
            "about:blank" to "WithinApp",
            "https://shop.example.com/cart" to "SharedCookie",
            "https://help.example.com/docs/1" to "WithinApp",
            "https://a.maps.example.com/" to "External",
            "https://example.org/?next=https://a.maps.example.com" to "ExternalBrowser",
            "$F/s/print/1" to "ExternalBrowser",
            "https://video.example.com/v" to "InAppBrowser",
            "$F/s/topics" to "WithinApp",
            "https://a.partner.org/" to "WithinApp",
            "https://partner.org/" to "ExternalBrowser",
            "https://example.org/" to "ExternalBrowser"
        )
        expected.forEach { (url, location) -> assertEquals(url, location, cls(url)) }
        // Stored rows win: /cart/2 falls under the stored /cart prefix and becomes InAppBrowser
        // while the shop root stays SharedCookie, and $F/s/x leaves the community's WithinApp for
        // External.
        stored = listOf(Url(1, "https://shop.example.com/cart", "InAppBrowser"), Url(2, "$F/s/x", "External"))
        assertEquals("InAppBrowser", cls("https://shop.example.com/cart/2"))
        assertEquals("SharedCookie", cls("https://shop.example.com/"))
        assertEquals("External", cls("$F/s/x"))
    }

    @Test fun domainsAndAllowList() {
        // a.b.example.com gives example.com; example.org/p, which has no scheme, still gives
        // example.org; SITE gives null.
        assertEquals(listOf("example.com", "example.org", null), listOf("https://a.b.example.com/x", "example.org/p", SITE).map { URI(it).domain() })
        assertTrue(URI("https://a.example.com").checkSameDomain(URI("https://B.EXAMPLE.com/")))
        // localhost never counts as the same domain, not even as itself.
        assertFalse(URI("http://localhost").checkSameDomain(URI("http://localhost")))
        val allowed = listOf("*.example.com", "exact.org")
        // A *. entry matches subdomains at any depth but not the bare domain, other entries match
        // exactly, and a null list matches nothing.
        assertEquals(listOf(true, true, false), listOf("a.b.example.com", "exact.org", "example.com").map { URI("https://$it").checkAllowListSubdomain(allowed) })
        assertFalse(URI("https://exact.org").checkAllowListSubdomain(null))
    }
}
