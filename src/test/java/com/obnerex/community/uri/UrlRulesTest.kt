package com.obnerex.community.uri

import com.obnerex.community.data.Url
import com.salesforce.androidsdk.util.AuthConfigUtil
import com.salesforce.obnerex.facade.api.UrlManagementCompat
import java.net.URI
import org.junit.Assert.*
import org.junit.Test

/** The rules that class a URL: MatchLocationManagerImpl's order, then the URL management rules. */
class UrlRulesTest {
    private val rules = UrlManagementCompat(
        withinApp = listOf("https://help.example.com/docs"), external = listOf("*.maps.example.com"),
        externalBrowser = listOf("https://acme.force.com/s/print"), inAppBrowser = listOf("https://video.example.com"),
        sharedCookie = listOf("https://shop.example.com"), allowListSubdomains = listOf("*.partner.org", "exact.other.net")
    )
    private var stored = listOf<Url>()
    private val match = MatchLocationManagerImpl(ManagedUrlManager({ rules }, { stored }, { "https://acme.force.com/s/" }))
    private fun cls(url: String) =
        match.matchLocation(url, AuthConfigUtil.MyDomainAuthConfig(listOf("https://idp.example.net/saml")))::class.simpleName

    @Test fun urlsAreClassedInOrder() {
        val expected = mapOf(
            "https://acme.force.com/secur/logout.jsp?retURL=/secur/frontdoor.jsp" to "Logout",
            "https://acme.force.com/secur/frontdoor.jsp?retURL=/s/" to "FrontDoor",
            "https://acme.force.com/services/identity/mobileauthredirect" to "FrontDoor",
            "https://acme.force.com/services/auth/sso/idp" to "FrontDoor",
            "https://idp.example.net/saml?x=1" to "FrontDoor",
            "mailto:a@b.c" to "External",
            "about:blank" to "WithinApp",
            "https://shop.example.com/cart" to "SharedCookie",
            "https://help.example.com/docs/1" to "WithinApp",
            "https://a.maps.example.com/" to "External",
            "https://acme.force.com/s/print/1" to "ExternalBrowser",
            "https://video.example.com/v" to "InAppBrowser",
            "https://acme.force.com/s/topics" to "WithinApp",
            "https://other.force.com/" to "WithinApp",
            "https://a.partner.org/" to "WithinApp",
            "https://exact.other.net/" to "WithinApp",
            "https://partner.org/" to "ExternalBrowser",
            "https://example.org/" to "ExternalBrowser"
        )
        expected.forEach { (url, location) -> assertEquals(url, location, cls(url)) }
        stored = listOf(Url(1, "https://shop.example.com/cart", "InAppBrowser"), Url(2, "https://acme.force.com/s/x", "External"))
        assertEquals("InAppBrowser", cls("https://shop.example.com/cart/2"))
        assertEquals("SharedCookie", cls("https://shop.example.com/"))
        assertEquals("External", cls("https://acme.force.com/s/x"))
    }

    @Test fun domainsAndAllowList() {
        assertEquals("example.com", URI("https://a.b.Example.com/x").domain())
        assertEquals("example.org", URI("example.org/path").domain())
        assertNull(URI("http://localhost:8080/s/").domain())
        assertTrue(URI("https://a.example.com").checkSameDomain(URI("https://B.EXAMPLE.com/")))
        assertFalse(URI("https://a.example.com").checkSameDomain(URI("https://a.example.org")))
        assertFalse(URI("http://localhost").checkSameDomain(URI("http://localhost")))
        val patterns = listOf("*.example.com", "exact.org", "*")
        assertTrue(URI("https://a.b.example.com").checkAllowListSubdomain(patterns))
        assertTrue(URI("https://exact.org").checkAllowListSubdomain(patterns))
        assertFalse(URI("https://example.com").checkAllowListSubdomain(patterns))
        assertFalse(URI("https://sub.exact.org").checkAllowListSubdomain(patterns))
        assertFalse(URI("https://exact.org").checkAllowListSubdomain(null))
    }
}
