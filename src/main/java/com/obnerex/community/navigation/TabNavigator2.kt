/*
 * Drives tab navigation for the community webview activity. It keeps the selected tab index in
 * NavFragmentManager, shows or hides tab fragments, the toolbar and the bottom navigation, and
 * loads URLs into the current tab. User actions such as tab selection, reselection and the toolbar
 * navigation click launch in AppScope and pass this navigator to job functions. Disclosure and
 * biometrics subscriptions run in BackgroundScope. Every index change saves the old index in
 * previousIdx, which onBack returns to when backMode allows it.
 */
package com.obnerex.community.navigation

import android.content.Intent
import android.view.View
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.compat.IntentCompat
import com.obnerex.community.deeplink.Source
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.model.User
import com.obnerex.community.nativenav.VisibilityChanger
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.navigation.urlloader.LoadUrlResult
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutines launched here run in AppScope by delegation, and every mark call is forwarded to the
 * supplied markerScope.
 */
class TabNavigator2(
    private val navFragmentManager: NavFragmentManager,
    private val urlMatcher: UrlMatcher,
    private val markerScope: MarkerScope<GlobalMarker>,
) : CoroutineScope by AppScope, MarkerScope<GlobalMarker> by markerScope {

    /**
     * Starts as BackShowsNavigation and is recomputed from the intent on every onStart and
     * onNewIntent.
     */
    internal var backMode: BackMode = BackMode.BackShowsNavigation

    internal var currentIdx: Int
        get() = navFragmentManager.currentIdx
        /**
         * The index is stored in navFragmentManager. The setter saves the outgoing index first, so
         * assigning the same index overwrites previousIdx with that index.
         */
        private set(value) {
            previousIdx = navFragmentManager.currentIdx
            navFragmentManager.currentIdx = value
        }

    /**
     * Stays null until the first index change, so onBack does nothing in BackShowsNavigation mode
     * before any tab switch.
     */
    private var previousIdx: Int? = null

    internal fun onStart(activity: CommunitiesWebviewActivity) {
        // Any failure while wiring the toolbar, the observer or the layout is logged and swallowed
        // instead of propagating.
        try {
            activity.setSupportActionBar(activity.binding.toolbar)

            activity.binding.toolbar.setNavigationOnClickListener {
                launch {
                    onStartNavigationJob(
                        navigator = this@TabNavigator2,
                        activity = activity
                    )
                }
            }

            // Back behaviour is derived from the intent that started the activity.
            setBackMode(activity.intent)

            activity.viewModel.experience.observe(activity) {
                // Subscribe to disclosures and biometrics only after the splash is dismissed
                if (it == com.obnerex.community.activity.model.Experience.SplashDismissed) {
                    subscribeToDisclosures(activity)
                    subscribeToBiometricsUpdates(activity)
                }
            }

            // The activity starts with the more-tab menu gone and the web view collection visible.
            hideMoreTabMenu(activity)
        } catch (e: Throwable) {
            GlobalServices.logger.e("Activity was disposed")
        }
    }

    private fun subscribeToDisclosures(activity: CommunitiesWebviewActivity) {
        BackgroundScope.launch {
            subscribeToDisclosuresJob(
                activity = activity,
                navigator = this@TabNavigator2
            )
        }
    }

    internal fun toggleFullScreen(activity: CommunitiesWebviewActivity) {
        activity.launch {
            toggleFullScreenJob(
                activity = activity,
                tabNavigator = this@TabNavigator2
            )
        }
    }

    private fun subscribeToBiometricsUpdates(activity: CommunitiesWebviewActivity) {
        BackgroundScope.launch {
            subscribeToBiometricsUpdatesJob(
                activity = activity,
                navigator = this@TabNavigator2
            )
        }
    }

    internal fun onNewIntent(intent: Intent?) {
        setBackMode(intent)
    }

    fun selectTab(activity: CommunitiesWebviewActivity, idx: Int, isMoreTab: Boolean) {
        launch {
            selectTabJob(
                isMoreTab = isMoreTab,
                navigator = this@TabNavigator2,
                activity = activity,
                idx = idx
            )
        }
    }

    fun reselectTab(activity: CommunitiesWebviewActivity, isMoreTab: Boolean) {
        launch {
            reselectTabJob(
                isMoreTab = isMoreTab,
                navigator = this@TabNavigator2,
                activity = activity
            )
        }
    }

    suspend fun showTab(activity: CommunitiesWebviewActivity, uri: URI, shouldSelect: Boolean = true) {
        showTab(activity, urlMatcher.indexOf(uri), shouldSelect)
    }

    suspend fun showTab(activity: CommunitiesWebviewActivity, idx: Int, shouldSelect: Boolean = true) {
        // Launches on the activity scope and returns without waiting, so the index update, the
        // selection and the UI toggle happen after the caller resumes.
        activity.launch {
            currentIdx = idx

            if (shouldSelect) {
                activity.binding.bottomNavigation.selectedItemId = idx
            }

            toggleUi(activity, idx)

            mark(GlobalMarker.NativeNavigationSelectedTab, showTabEvent(idx))
        }
    }

    internal fun showMoreTabMenu(activity: CommunitiesWebviewActivity) {
        activity.binding.navigationMoreLayout.visibility = View.VISIBLE
        activity.binding.webViewCollection.visibility = View.INVISIBLE
    }

    fun hideMoreTabMenu(activity: CommunitiesWebviewActivity) {
        activity.binding.navigationMoreLayout.visibility = View.GONE
        activity.binding.webViewCollection.visibility = View.VISIBLE
    }

    suspend fun openRecord(activity: CommunitiesWebviewActivity, pageRef: String) {
        // A single-context experience has one tab, so records open in tab 0.
        val overflowIdx = when (val experience = navFragmentManager.experience) {
            is Experience.OverflowSupported -> experience.overflowIdx
            Experience.SingleContext -> 0
        }
        showTab(activity, overflowIdx)

        // showTab returns before the index changes, so the record goes to the overflow fragment
        // itself. Without one, the record is not opened.
        val fragment = navFragmentManager.fragments.getOrNull(overflowIdx) as? CommunityWebViewFragment ?: return
        val communityRoot = URI(activity.getUnauthenticatedStartPage())

        fragment.openRecord(pageRef, communityRoot)
    }

    fun loadTab(activity: CommunitiesWebviewActivity) {
        loadUrl(activity, LoadUrlMode.Location)
    }

    fun resetTab(activity: CommunitiesWebviewActivity) {
        loadUrl(activity, LoadUrlMode.ForceLocation)
    }

    fun homeTab(activity: CommunitiesWebviewActivity) {
        loadUrl(activity, LoadUrlMode.Home)
    }

    fun forceTab(activity: CommunitiesWebviewActivity, url: URI) {
        loadUrl(activity, LoadUrlMode.Force(url))
    }

    /**
     * Runs on AppScope's context and exits early while navFragmentManager holds no tabs.
     */
    suspend fun refreshBackgroundTabs() = withContext(AppScope.coroutineContext) {
        GlobalServices.logger.i("Triggering tab reload")

        val numberOfTabs = navFragmentManager.count()
        GlobalServices.logger.i("There are $numberOfTabs tabs")

        if (numberOfTabs == 0) {
            GlobalServices.logger.i("First tab not yet successful")
            return@withContext
        }

        GlobalServices.logger.i("Refreshing multi tab experience")

        // Each webview fragment is force-reloaded with the URL its page reports, or with its
        // stored location when fetchFragmentUrl returns null. Other fragment types are left alone.
        navFragmentManager.mapIndexed { _, fragment ->
            if (fragment is CommunityWebViewFragment) {
                val fragmentUrl = withContext(AppScope.coroutineContext) {
                    fragment.fetchFragmentUrl()
                }
                val url = fragmentUrl ?: fragment.location.toString()
                fragment.loadUrl(
                    LoadUrlMode.Force(URI(url))
                )
            }
        }
    }

    private fun loadUrl(activity: CommunitiesWebviewActivity, mode: LoadUrlMode) {
        // Captures the index before the background load, so that a result for a tab the user has
        // since left is dropped.
        val idx = currentIdx

        BackgroundScope.launch {
            val result = navFragmentManager.current()?.loadUrl(mode)

            // if the selected tab isn't still the same one
            if (idx != currentIdx) {
                return@launch
            }

            // This is false only when the load needed auth and the user is not LoggedIn. For
            // example, AuthRequired with a logged-out user posts false, and any other result posts
            // true.
            val isAuthenticated = result != LoadUrlResult.AuthRequired || GlobalServices.userManager.user is User.LoggedIn
            activity.viewModel.isTabAuthenticated.postValue(isAuthenticated)
        }
    }

    internal fun toggleUi(activity: CommunitiesWebviewActivity, showIdx: Int) {
        // Before the experience is initialized, tabs are handled as a single context with the
        // bottom navigation hidden.
        val experience = when {
            navFragmentManager.isExperienceInitialized -> navFragmentManager.experience
            else -> Experience.SingleContext
        }

        when (experience) {
            Experience.SingleContext -> {
                activity.binding.bottomNavigation.visibility = View.GONE
                toggleVisibility(singleContextPredicate(showIdx))
            }
            is Experience.OverflowSupported -> when {
                // Showing the overflow tab also shows the toolbar with an up button and uses
                // experiencePredicate. Any other index hides the toolbar and uses
                // overflowIndexPredicate with that index.
                experience.overflowIdx == showIdx -> {
                    initOverflow(activity)
                    activity.binding.toolbar.visibility = View.VISIBLE
                    activity.binding.bottomNavigation.visibility = View.VISIBLE
                    toggleVisibility(experiencePredicate(experience))
                }
                else -> {
                    activity.binding.toolbar.visibility = View.GONE
                    activity.binding.bottomNavigation.visibility = View.VISIBLE
                    toggleVisibility(overflowIndexPredicate(showIdx))
                }
            }
        }
    }

    private fun initOverflow(activity: CommunitiesWebviewActivity) {
        // Applies only when onStart has already installed the toolbar as the support action bar.
        activity.supportActionBar?.let { actionBar ->
            actionBar.title = ""
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }
    }

    private fun toggleVisibility(predicate: (Int) -> Boolean) {
        // Each VisibilityChanger fragment is shown when the predicate accepts its index and hidden
        // otherwise. Every webview fragment, whether shown or not, also gets actionOnTabSelect.
        navFragmentManager.forEachIndexed { i, fragment ->
            if (fragment is VisibilityChanger) {
                if (predicate(i)) {
                    fragment.show()
                } else {
                    fragment.hide()
                }
            }

            if (fragment is CommunityWebViewFragment) {
                fragment.actionOnTabSelect()
            }
        }
    }

    internal fun setBackMode(intent: Intent?) {
        backMode = when {
            // Back exits only for an intent whose action is not ACTION_MAIN and whose
            // deepLinkSource extra is not Notification. For example, a view intent with no
            // deepLinkSource extra exits. A launcher MAIN intent, a null intent or a notification
            // deep link shows navigation instead.
            intent?.action != null &&
                intent.action != Intent.ACTION_MAIN &&
                IntentCompat.from(intent).getParcelableExtra("deepLinkSource", Source::class.java) != Source.Notification -> BackMode.BackExits
            else -> BackMode.BackShowsNavigation
        }
    }

    @Deprecated("Deprecated in Java")
    internal suspend fun onBack(activity: CommunitiesWebviewActivity) {
        when (backMode) {
            BackMode.BackShowsNavigation -> {
                // Assigning currentIdx stores the tab being left in previousIdx, so repeated back
                // presses alternate between the two latest tabs. For example, going from 2 to 4,
                // back shows 2, and back again shows 4.
                previousIdx?.let {
                    mark(GlobalMarker.NativeNavigationOverflowWentBack)
                    currentIdx = it
                    toggleUi(activity, currentIdx)
                }
            }
            BackMode.BackExits -> {
                mark(GlobalMarker.NativeNavigationOverflowExitedApp)
                // Passes control to the activity's default back handling, which ends this screen.
                activity.onBackPressed()
            }
        }
    }
}
