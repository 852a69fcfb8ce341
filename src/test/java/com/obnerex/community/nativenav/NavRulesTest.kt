/*
 * Checks two navigation rules without a running page: parsePayload turning a menu JSON string into
 * menu items and colours, and UrlMatcher comparing URLs and picking a tab index. Each test builds
 * its inputs inline and asserts only on returned values, so no state passes between them. The
 * Robolectric runner supplies the Android classes behind the expected android.graphics.Color
 * values.
 */
package com.obnerex.community.nativenav

import android.graphics.Color
import com.obnerex.community.navigation.NavFragmentManager
import com.obnerex.community.navigation.UrlMatcher
import com.obnerex.community.navigation.parsePayload
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavRulesTest {

    @Test
    fun parsePayloadKeepsUsableItemsAndColours() {
        // Of the five items only two survive, in their original order. The dropped ones have an
        // empty name, no targetUrl, and a URL with a space that does not parse.
        val payload = parsePayload(
            """{"color":"#0000FF","bgcolor":"#FFFFFF","menuItems":[{"name":"Home","targetUrl":"http://localhost:8080/s/",
            "iconDetails":{"payload":"data:image/png;base64,AAAA"}},{"name":"","targetUrl":"http://localhost:8080/s/x"},
            {"name":"NoUrl"},{"name":"Bad","targetUrl":"http://a b"},{"name":"Topics","targetUrl":"http://localhost:8080/s/topics"}]}"""
        )!!
        assertEquals(listOf("Home", "Topics"), payload.menuItems.map { it.name })
        assertEquals(URI("http://localhost:8080/s/topics"), payload.menuItems[1].targetUrl)
        // The icon's data URI comes back exactly as given in the payload's data.
        assertEquals("data:image/png;base64,AAAA", payload.menuItems[0].iconDetails?.payload?.data)
        // without branding the bar takes bgcolor and the items take color
        with(payload.branding) {
            // The expected order is bar tint, icon tint, unselected icon tint, text, unselected
            // text. bgcolor #FFFFFF gives WHITE for the bar, color #0000FF gives BLUE for both
            // icon and text, and both unselected colours stay null.
            assertEquals(listOf(Color.WHITE, Color.BLUE, null, Color.BLUE, null),
                listOf(barTintColor, iconTintColor, iconTintColorUnselected, textColor, textColorUnselected))
        }
        // An unreadable colour string gives a null colour instead of failing the whole payload.
        // The branding's textColor #FF0000 becomes Color.RED, and the unset barTintColor stays
        // null.
        val branded = parsePayload("""{"color":"nocolour","menuItems":[{"name":"A","targetUrl":"http://h/a"}],"branding":{"textColor":"#FF0000"}}""")!!
        assertNull(branded.color)
        assertEquals(Color.RED, branded.branding.textColor)
        assertNull(branded.branding.barTintColor)

        // A null input, text that is not JSON, and JSON without menuItems each give null, not an
        // empty payload.
        assertNull(parsePayload(null))
        assertNull(parsePayload("not json"))
        assertNull(parsePayload("""{"color":"#0000FF"}"""))
    }

    @Test
    fun urlsMatchOnSchemeHostPortAndPath() {
        // The NavFragmentManager is fresh and holds no tabs. isMatch ignores case in the scheme
        // and host, a trailing slash, the query and the fragment. A different port, a different
        // scheme or a longer path still fails to match.
        val matcher = UrlMatcher(NavFragmentManager())
        assertTrue(matcher.isMatch(URI("http://localhost:8080/s/topics/"), URI("HTTP://LocalHost:8080/s/topics?tab=1#top")))
        assertFalse(matcher.isMatch(URI("http://localhost:8080/s/topics"), URI("http://localhost:8081/s/topics")))
        assertFalse(matcher.isMatch(URI("http://localhost:8080/s/topics"), URI("https://localhost:8080/s/topics")))
        assertFalse(matcher.isMatch(URI("http://localhost:8080/s/topics"), URI("http://localhost:8080/s/topics/t1")))
        // before any tab exists a URL goes to the single WebView
        assertEquals(0, matcher.indexOf(URI("http://localhost:8080/s/")))
    }
}
