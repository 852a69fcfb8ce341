package com.obnerex.community.nativenav

import android.content.Intent
import android.graphics.Color
import android.view.View
import com.obnerex.community.SITE
import com.obnerex.community.assertSoon
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.model.ContentExperience
import com.obnerex.community.idleFor
import com.obnerex.community.idleUntil
import com.obnerex.community.launchMain
import com.obnerex.community.menuJson
import com.obnerex.community.navigation.CommunityWebViewFragment
import com.obnerex.community.navigation.NativeNavigationManager
import com.obnerex.community.playPage
import com.obnerex.community.serveSite
import com.obnerex.community.tabNames
import com.obnerex.community.service.AppServices
import java.net.URI
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Shows a tab as the bottom navigation does when the user taps it, and lets it settle. */
private fun CommunitiesWebviewActivity.tap(id: Int) {
    binding.bottomNavigation.selectedItemId = id
    idleFor(300)
}

private val CommunitiesWebviewActivity.nav get() = nativeNavigationManager
private val CommunitiesWebviewActivity.tabs get() = nav.navFragmentManager.fragments
private fun CommunityWebViewFragment.lastUrl() = shadowOf(engine.webView).lastLoadedUrl
/** Sends a bridge action as the shown page does. */
private fun CommunitiesWebviewActivity.action(json: String) =
    (tabs[nav.navFragmentManager.currentIdx] as CommunityWebViewFragment).engine.bridgeJsInterface.onAction(json)

@RunWith(RobolectricTestRunner::class)
class NativeTabsTest {

    @Test
    fun menuBuildsTabsThatSwitchGoBackAndGoFullScreen() {
        val site = serveSite()
        val activity = launchMain().get()
        val menu = menuJson("Home", "Topics", "Groups").dropLast(1) +
            ""","branding":{"textColor":"#FF0000","textColorUnselected":"#00FF00","iconTintColor":"#0000FF"}}"""
        playPage(activity, menu)
        val bar = activity.binding.bottomNavigation
        // the IdP's Log In tab follows the menu's three items
        assertSoon(listOf("Home", "Topics", "Groups", "Log In")) { activity.tabNames() }
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(ContentExperience.NativeNavigation, activity.viewModel.contentExperience.value)
        val checked = intArrayOf(android.R.attr.state_checked)
        assertEquals(Color.RED, bar.itemTextColor!!.getColorForState(checked, 0))
        assertEquals(Color.GREEN, bar.itemTextColor!!.getColorForState(intArrayOf(), 0))
        assertEquals(Color.BLUE, bar.itemIconTintList!!.getColorForState(checked, 0))
        assertEquals(listOf("Home", "Topics", "Groups"), AppServices.mutableNativeNav.tabs.map { it.name })

        val web = activity.tabs.filterIsInstance<CommunityWebViewFragment>()
        activity.tap(1)
        assertEquals(1, activity.nav.navFragmentManager.currentIdx)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), web.take(3).map { it.view!!.visibility })
        assertSoon("${SITE}topics") { web[1].lastUrl() }
        activity.tap(2)
        assertSoon("${SITE}groups") { web[2].lastUrl() }
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), web.take(3).map { it.view!!.visibility })
        // reselecting a tab the user has moved on in takes it back to its page
        web[2].engine.internalBridgeJsInterface.webAppBootstrapDone(null)
        idleFor(500)
        web[2].engine.webView.loadUrl("${SITE}groups/g1")
        activity.tap(2)
        assertSoon("${SITE}groups") { web[2].lastUrl() }
        assertSoon(true) { activity.viewModel.isTabAuthenticated.value }

        // the IdP's tab shows its button, which opens the login
        activity.tap(3)
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.VISIBLE), activity.tabs.take(4).map { it.view!!.visibility })
        while (shadowOf(activity).nextStartedActivity != null) Unit
        activity.tabs[3].view!!.performClick()
        assertTrue(idleUntil { shadowOf(activity).nextStartedActivity?.component?.className == CommunitiesLoginActivity::class.java.name })
        activity.tap(2)

        // a record opens in the overflow tab, after the tabs
        val navigator = activity.nav.tabNavigator2
        activity.action("""{"type":"openRecord","pageRef":"/s/detail/a1"}""")
        assertSoon(4) { activity.nav.navFragmentManager.currentIdx }
        assertEquals(View.VISIBLE, web[3].view!!.visibility)
        assertSoon("${SITE}detail/a1") { web[3].lastUrl() }
        assertEquals(View.VISIBLE, activity.binding.toolbar.visibility) // with its up button

        // back alternates between the last two tabs
        activity.launch { navigator.onBack(activity) }
        assertSoon(2) { activity.nav.navFragmentManager.currentIdx }
        assertEquals(View.VISIBLE, web[2].view!!.visibility)
        activity.launch { navigator.onBack(activity) }
        assertSoon(4) { activity.nav.navFragmentManager.currentIdx }

        // a link shows the tab that holds it, any other page shows in the overflow tab
        activity.nav.show(activity, URI("${SITE}topics/?x=1"))
        assertSoon(1) { activity.nav.navFragmentManager.currentIdx }
        activity.nav.show(activity, URI("${SITE}other"))
        assertSoon(4) { activity.nav.navFragmentManager.currentIdx }
        assertSoon("${SITE}other") { web[3].lastUrl() }

        // after a deep link back leaves the app
        activity.nav.onNewIntent(Intent(Intent.ACTION_VIEW))
        activity.launch { navigator.onBack(activity) }
        assertTrue(idleUntil { shadowOf(activity).isTaskMovedToBack })

        activity.action("""{"type":"toggleFullScreen"}""")
        assertSoon(View.GONE) { bar.visibility }
        assertEquals(View.GONE, activity.binding.toolbar.visibility)
        site.shutdown()
    }
}

@RunWith(RobolectricTestRunner::class)
class NativeTabsRefreshTest {
    @Test
    fun refreshingBackgroundTabsReloadsEachTabsPage() {
        val site = serveSite()
        val activity = launchMain().get()
        playPage(activity, menuJson("Home", "Topics", "Groups"))
        assertTrue(idleUntil { activity.binding.bottomNavigation.menu.size() == 4 })
        // with no branding the unselected icons take the theme's secondary text colour, which shows
        val unchecked = activity.binding.bottomNavigation.itemIconTintList!!.defaultColor
        assertTrue(Color.alpha(unchecked) >= 0x80) // 60 % black here; it was fully transparent
        val web = activity.tabs.filterIsInstance<CommunityWebViewFragment>().take(3)
        assertSoon("${SITE}home") { web[0].lastUrl() } // the shown tab has loaded its page
        // each page bootstraps, then the user moves on within it
        web.forEachIndexed { i, tab ->
            tab.engine.internalBridgeJsInterface.webAppBootstrapDone(null)
            shadowOf(tab.engine.webView).pushEntryToHistory("${SITE}page$i")
        }
        idleFor(300)
        activity.action("""{"type":"reloadTabs"}""")
        assertSoon(listOf("${SITE}page0", "${SITE}page1", "${SITE}page2")) { web.map { it.lastUrl() } }
        site.shutdown()
    }
}

@RunWith(RobolectricTestRunner::class)
class MoreTabTest {
    @Test
    fun itemsBeyondTheBarGoToMoreWhoseListShowsTheirTabs() {
        val site = serveSite()
        val activity = launchMain().get()
        playPage(activity, menuJson("Home", "Topics", "Groups", "Feed", "People", "Files", "Ideas", "Events", "Help"))
        // four tabs (the IdP's at the last place before More), then More with the other six
        assertSoon(listOf("Home", "Topics", "Groups", "Log In", "More")) { activity.tabNames() }
        // the user moves on in a tab, then leaves it for More
        activity.tap(1)
        val topics = activity.tabs[1] as CommunityWebViewFragment
        assertSoon("${SITE}topics") { topics.lastUrl() }
        topics.engine.webView.loadUrl("${SITE}topics/thread-9")
        activity.tap(NativeNavigationManager.MORE_ITEM_ID)
        assertEquals(View.VISIBLE, activity.binding.navigationMoreLayout.visibility)
        val list = activity.binding.navigationMoreMenu
        assertEquals(6, list.adapter!!.itemCount)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("People", row.findViewById<android.widget.TextView>(com.obnerex.community.R.id.native_nav_more_item_text).text)
        row.performClick()
        assertSoon(5) { activity.nav.navFragmentManager.currentIdx }
        assertEquals(View.GONE, activity.binding.navigationMoreLayout.visibility)
        assertEquals("People", activity.binding.toolbar.title)
        val people = activity.tabs[5] as CommunityWebViewFragment
        assertEquals(View.VISIBLE, people.view!!.visibility)
        assertSoon("${SITE}people") { people.lastUrl() }
        assertEquals(View.VISIBLE, activity.binding.toolbar.visibility)
        // the tab left keeps its page (a reload would come through the background)
        idleFor(1000)
        assertEquals("${SITE}topics/thread-9", topics.lastUrl())
        site.shutdown()
    }
}
