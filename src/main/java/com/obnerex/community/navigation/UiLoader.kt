/*
 * Builds the main community screen once its first web page loads, choosing between a tabbed
 * native-navigation layout and a single web view. initFragment creates the first web-view fragment
 * and publishes its load result on `load`, and buildUi waits on that flow, or on a caller-supplied
 * loadBlock, for up to the splash timeout. A LoadedUrl result with a parsable payload has its menu
 * items resolved in parallel into tab candidates, which are frozen into the fragment manager and
 * handed to the presenter. The resulting tab list is then compared with the cached one in
 * AppServices and replaces it only if it changed.
 */
package com.obnerex.community.navigation

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.SPLASH_TIMING
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.End
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.duration
import com.obnerex.community.nativenav.Tab
import com.obnerex.community.nativenav.haveTabsChanged
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.navigation.urlloader.LoadUrlResult
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.AppServices
import com.obnerex.community.sso.IdpFragment
import java.net.URI
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Marker calls such as mark, markWarn and end are delegated to markerScope, which is also passed
 * to the default presenter.
 */
class UiLoader(
    internal val communityFragmentCreator: CommunityFragmentCreator,
    private val markerScope: MarkerScope<GlobalMarker>,
    private val navFragmentManager: NavFragmentManager,
    private val tabNavigator2: TabNavigator2,
    internal val urlMatcher: UrlMatcher,
    private val presenter: UiLoaderPresenter = NavUiLoaderPresenter(tabNavigator2, markerScope)
) : MarkerScope<GlobalMarker> by markerScope {

    // hot flow of the primary communities url load
    var load = MutableStateFlow<LoadUrlResult?>(null)
    /**
     * Set only by initFragment, so refreshFirstTab and buildUi check isInitialized before reading
     * it.
     */
    lateinit var firstFragment: CommunityWebViewFragment

    /**
     * Created on the activity's context by buildUi when still null, then added as an extra panel
     * by findCandidates.
     */
    var idpFragment: IdpFragment? = null

    /**
     * Runs on the activity's coroutine context and always creates the fragment with caching
     * disabled.
     */
    suspend fun initFragment(
        activity: CommunitiesWebviewActivity,
        firstUrl: URI,
        shouldLoad: Boolean = true
    ): Unit = withContext(activity.coroutineContext) {
        firstFragment = communityFragmentCreator.create(
                activity = activity,
                loadFirst = firstUrl,
                allowsCaching = false
        )

        // Emitting null clears any earlier result, so a waiter on load.filterNotNull() cannot pick
        // up a stale load.
        if (shouldLoad) {
            load.emit(firstFragment.loadUrl(LoadUrlMode.Force(firstUrl)))
        } else {
            load.emit(null)
        }
    }

    /**
     * Re-forces a load of the fragment's current location on BackgroundScope; if that location is
     * null, nothing is reloaded.
     */
    fun refreshFirstTab() {
        if (::firstFragment.isInitialized) {
            GlobalServices.logger.i("Restarting load of origin tab")
            BackgroundScope.launch {
                firstFragment.location?.let { firstFragment.loadUrl(LoadUrlMode.Force(it)) }
            }
        } else {
            GlobalServices.logger.i("Received reload for origin tab before it was created")
        }
    }

    suspend fun buildUi(
        activity: CommunitiesWebviewActivity,
        firstUrl: URI,
        loadBlock: (suspend CommunityWebViewFragment.() -> LoadUrlResult)? = null
    ) {
        mark(GlobalMarker.NativeNavigationLoading)

        // The existing fragment is reused only if it is already at firstUrl. Otherwise it is
        // recreated and loaded at once only when no loadBlock is given, because a loadBlock
        // performs the load itself.
        if (!::firstFragment.isInitialized || firstFragment.location != firstUrl) {
            GlobalServices.logger.w("Couldn't use eager cache fragment, firstUrl: $firstUrl")
            initFragment(activity, firstUrl, loadBlock == null)
        }

        // if the IdpFragment hasn't been created, create it
        if (idpFragment == null) {
            withContext(activity.coroutineContext) {
                idpFragment = IdpFragment()
            }
        }

        // The native load time is recorded when the fragment is ready, before waiting for the page
        // load.
        endNativeLoadTimeMarker(firstFragment)

        // race our load against a timeout of the splash timeout
        val result = withTimeoutOrNull(SPLASH_TIMING.cumulativeTimeoutMs) {
            // A loadBlock takes priority; otherwise this suspends until the first non-null value
            // is in load.
            loadBlock?.invoke(firstFragment) ?: load.filterNotNull().first()
        }

        when (result) {
            is LoadUrlResult.LoadedUrl -> {
                // When the payload cannot be parsed, the single web view is built and the stored
                // parsed payload is cleared to null.
                parsePayload(result.nativeNavigationJson)
                    ?.let { payload ->
                        parsedNativeNavigationJson = payload
                        buildNativeNavigationExperience(
                            activity,
                            firstFragment,
                            firstUrl,
                            payload
                        )
                    }
                    ?: run {
                        buildSingleWebViewExperience(
                            activity,
                            firstFragment
                        )
                        parsedNativeNavigationJson = null
                    }
            }
            // if we didn't finish load with a payload its possible that the user needs to go through auth again. kick them out of the activity
            is LoadUrlResult.AuthRequired -> activity.finishAfterTransition()
            else -> buildSingleWebViewExperience(activity, firstFragment)
        }
    }

    private suspend fun buildSingleWebViewExperience(
        activity: CommunitiesWebviewActivity,
        first: CommunityWebViewFragment
    ) {
        // Only the first fragment is frozen; no tabs or overflow are given.
        navFragmentManager.freeze(first)

        presenter.onBuildSingleWebViewExperience(
            activity,
            first
        )

        mark(GlobalMarker.NativeNavigationExperience) { }
    }

    private suspend fun buildNativeNavigationExperience(
        activity: CommunitiesWebviewActivity,
        first: CommunityWebViewFragment,
        firstUrl: URI,
        payload: Payload
    ) {
        // FreezeCandidates is the receiver inside apply. Its panels' fragments become the tabs,
        // and its overflow fragment goes to both freeze and the presenter.
        findCandidates(activity, first, firstUrl, payload.menuItems)
            .apply {
                navFragmentManager.freeze(
                        tabs = map { it.navFragment },
                        overflow = overflow
                )

                presenter.onBuildNativeNavigationExperience(
                    activity,
                    this,
                    firstUrl,
                    payload.branding
                )
            }

        mark(GlobalMarker.NativeNavigationExperience) { }

        logNativeNavigationUsage(payload)
    }

    private suspend fun findCandidates(
        activity: CommunitiesWebviewActivity,
        first: CommunityWebViewFragment,
        firstUrl: URI,
        menuItems: List<MenuItem>
    ): FreezeCandidates {
        var firstFragment = first

        // at most 9 menu items become tabs
        if (menuItems.size > 9) {
            markWarn(GlobalMarker.NativeNavigationCreatedTab) {
                breadcrumb(
                        "Too many menu items: [${menuItems.map { it.name }.joinToString()}]"
                )
            }
        }

        // One shared flag is passed to every parallel findCandidate call. Its value after all of
        // them finish decides whether a new overflow fragment is created.
        val isFirstMatched = Ref.BooleanRef()

        // Each item is resolved concurrently on BackgroundScope, and awaitAll returns the results
        // in menu order.
        val list = menuItems
            .take(9)
            .map { menuItem ->
                BackgroundScope.async {
                    findCandidate(menuItem, firstUrl, isFirstMatched, first, activity)
                }
            }
            .awaitAll().toMutableList()

        // The IdP panel goes at the end when there is room, otherwise two slots before the limit.
        // Example: with maxItemCount 5, a list of 3 puts it at index 3, and a list of 7 puts it at
        // index 3 (5 - 2).
        val maxMenuSizeWithoutOverflow = activity.binding.bottomNavigation.maxItemCount
        idpFragment?.let { idpFragmentCandidate ->
            list.add(
                    index = if (list.size < maxMenuSizeWithoutOverflow) {
                        list.size
                    } else {
                        maxMenuSizeWithoutOverflow - 2
                    },
                    element = FreezeCandidate(
                            navFragment = idpFragmentCandidate,
                            urlMatch = null
                    )
            )
        }

        // When the flag is set, a fresh fragment is created with allowsCaching = !true, i.e.
        // false, and it replaces first as the overflow. Otherwise first itself is used.
        val firstCacheMiss = isFirstMatched.element
        if (firstCacheMiss) {
            // create a new, non-caching fragment
            firstFragment = communityFragmentCreator.create(
                    activity = activity,
                    allowsCaching = !firstCacheMiss
            )
        }

        // ensure we load the appropriate url when we switch to the fragment
        firstFragment.location = null

        // The overflow is either the original first fragment or the fresh one, and its location
        // was just set to null.
        return FreezeCandidates(
                panels = list,
                overflow = firstFragment
        )
    }

    /**
     * Passes the NativeLoad duration to the JS bridge, or -1 if that marker was never started.
     */
    private suspend fun endNativeLoadTimeMarker(fragment: CommunityWebViewFragment) {
        fragment.engine.internalBridgeJsInterface.nativeLoadTime =
            when (val end = end(GlobalMarker.NativeLoad) { breadcrumb("Fragment received URL.") }) {
                is End.Marker -> end.event.duration
                End.NotStarted -> -1L
            }
    }

    private suspend fun logNativeNavigationUsage(payload: Payload) {
        val tabs = asTabs(payload.menuItems)

        // The comparison runs against the cached navigation before any update, so the breadcrumb
        // reports whether this payload differs from it.
        val haveTabsChanged = haveTabsChanged(
                prior = AppServices.mutableNativeNav,
                after = tabs
        )

        mark(GlobalMarker.NativeTabNavigation) {
            breadcrumb("accentColor: ${payload.color.getColorHint()}")
            breadcrumb("backgroundColor: ${payload.bgcolor.getColorHint()}")
            breadcrumb("menu_data = [${payload.menuItems.map { it.name }.joinToString()}]")
            breadcrumb("tabsChanged: $haveTabsChanged")
        }

        // if we need to update cached tabs, do so
        if (haveTabsChanged) {
            AppServices.mutableNativeNav.updateTabs(tabs)
        }
    }

    /**
     * Each tab keeps the item's name, its target URL as a string, and the icon payload, which is
     * null when the item has no iconDetails.
     */
    private fun asTabs(menuItems: List<MenuItem>): List<Tab> = menuItems.map {
        Tab(it.name, it.targetUrl.toString(), it.iconDetails?.payload)
    }
}
