package com.obnerex.community.navigation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.scopes.AppScope
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The main activity's navigation: builds the tabs or the single WebView from the site's first
 * load, and passes the activity's lifecycle, the bottom navigation and broadcasts to them.
 */
class NativeNavigationManager(
    markerScope: MarkerScope<GlobalMarker> = GlobalServices.markerScope
) : NavigationPosition {

    internal val navFragmentManager = NavFragmentManager()
    internal val urlMatcher = UrlMatcher(navFragmentManager)
    internal val tabNavigator2 = TabNavigator2(navFragmentManager, urlMatcher, markerScope)
    internal val uiLoader = UiLoader(CommunityFragmentCreator(), markerScope, navFragmentManager, tabNavigator2, urlMatcher)

    private val firstFragment = MutableStateFlow<CommunityWebViewFragment?>(null)

    /**
     * Sent by NavigationContainer.reloadCommunityTabs.
     */
    private val updateBackgroundTabsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AppScope.launch { tabNavigator2.refreshBackgroundTabs() }
        }
    }

    fun onCreate(activity: CommunitiesWebviewActivity) {
        activity.binding.bottomNavigation.setOnItemSelectedListener { item ->
            tabNavigator2.selectTab(activity, item.itemId, item.itemId == MORE_ITEM_ID)
            true
        }
        activity.binding.bottomNavigation.setOnItemReselectedListener { item ->
            tabNavigator2.reselectTab(activity, item.itemId == MORE_ITEM_ID)
        }
        ContextCompat.registerReceiver(
            activity,
            updateBackgroundTabsReceiver,
            IntentFilter(ACTION_UPDATE_BACKGROUND_TABS),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Creates the origin tab, then builds the tabs from its first page's navigation JSON, or the
     * single WebView without one. The page loads inside buildUi, after the native load time is
     * taken, and the origin tab is available to [first] while it loads.
     */
    suspend fun initFragment(activity: CommunitiesWebviewActivity, uri: URI) {
        uiLoader.initFragment(activity, uri, shouldLoad = false)
        firstFragment.value = uiLoader.firstFragment
        uiLoader.buildUi(activity, uri) {
            loadUrl(LoadUrlMode.Force(uri)).also { uiLoader.load.emit(it) }
        }
    }

    fun onStart(activity: CommunitiesWebviewActivity) {
        tabNavigator2.onStart(activity)
    }

    /**
     * After a successful preload check: the shown tab loads if it has not yet.
     */
    fun onResume(activity: CommunitiesWebviewActivity) {
        if (isReady()) {
            tabNavigator2.loadTab(activity)
        }
    }

    fun onNewIntent(intent: Intent?) {
        tabNavigator2.onNewIntent(intent)
    }

    fun onDestroy(activity: CommunitiesWebviewActivity) {
        activity.unregisterReceiver(updateBackgroundTabsReceiver)
    }

    /**
     * Reloads the tabs for the new user without waiting: the activity may call this while it
     * blocks the main thread.
     */
    suspend fun onUserSwitched(activity: CommunitiesWebviewActivity) {
        AppScope.launch {
            if (isReady()) {
                tabNavigator2.refreshBackgroundTabs()
            } else {
                uiLoader.refreshFirstTab()
            }
        }
    }

    /** True once the tabs or the single WebView are built. */
    fun isReady(): Boolean = navFragmentManager.isExperienceInitialized

    override suspend fun current(): Fragment? = navFragmentManager.current()

    override suspend fun first(): CommunityWebViewFragment = firstFragment.filterNotNull().first()

    /**
     * Shows the tab that holds [uri]; a URL no tab holds opens in the overflow tab.
     */
    fun show(activity: CommunitiesWebviewActivity, uri: URI) {
        activity.launch {
            val idx = urlMatcher.indexOf(uri)
            tabNavigator2.hideMoreTabMenu(activity)
            tabNavigator2.showTab(activity, idx)
            val fragment = navFragmentManager.fragments.getOrNull(idx) as? CommunityWebViewFragment
            if (fragment?.location?.let { urlMatcher.isMatch(it, uri) } != true) {
                fragment?.loadUrl(LoadUrlMode.Force(uri))
            }
        }
    }

    /**
     * Reloads every tab so that the pages show the latest notifications.
     */
    suspend fun refreshNotifications() {
        tabNavigator2.refreshBackgroundTabs()
    }

    /**
     * For a slow start: restarts the origin tab's load, but only once its first load has finished.
     */
    fun refreshOriginTabOnlyIfFinished() {
        if (uiLoader.load.value != null) {
            uiLoader.refreshFirstTab()
        }
    }

    companion object {
        internal const val MORE_ITEM_ID = -2
        internal const val ACTION_UPDATE_BACKGROUND_TABS = "com.obnerex.community.navigation.updatebackgroundtabs"
    }
}
