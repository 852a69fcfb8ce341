/*
 * Hosts the main screen: web navigation fragments, splash, permissions, custom tabs and in-app
 * update, all behind one activity. onCreate inflates the binding, checks for an active site on a
 * background scope, and then sets up either the first fragment or the no-site path. It also waits
 * for the user to be ready before post-site work. Coroutines started with launch run on this
 * activity's MainScope, and onDestroy cancels them all. Some broadcast receivers live from
 * onCreate to onDestroy and others from onStart to onStop, so each unregister call has a matching
 * register.
 */
package com.obnerex.community.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.repeatOnLifecycle
import com.mobilecommunities.facade.extensions.isPlayground
import com.obnerex.community.CommunitiesWebviewPermissionManager
import com.obnerex.community.R
import com.obnerex.community.activity.model.DownloadViewModel
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.activity.model.MainViewModel
import com.obnerex.community.activity.model.PermissionUiAction
import com.obnerex.community.ailtn.AiltnSendLogsHandler
import com.obnerex.community.ailtn.SessionManagerObserver
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.compat.IntentCompat
import com.obnerex.community.databinding.MainScreenBinding
import com.obnerex.community.managers.CommunityFileChooserManager
import com.obnerex.community.managers.FILE_CHOOSER_REQUEST
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.StartMode
import com.obnerex.community.marketingcloud.MarketingCloudManager
import com.obnerex.community.model.User
import com.obnerex.community.navigation.CommunityWebViewFragment
import com.obnerex.community.navigation.NativeNavigationManager
import com.obnerex.community.navigation.NavigationContainer
import com.obnerex.community.navigation.NavigationPosition
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.permissions.AfterLoginPermissionRequests
import com.obnerex.community.permissions.AudioVideoCapturePermission
import com.obnerex.community.permissions.BiometricsPermission
import com.obnerex.community.permissions.CameraPermission
import com.obnerex.community.permissions.NoOpPermission
import com.obnerex.community.permissions.Permission
import com.obnerex.community.permissions.PostNotificationsPermission
import com.obnerex.community.permissions.getBackgroundLocationPermissionIfPresentInFacade
import com.obnerex.community.permissions.getCalendarPermissionIfPresentInFacade
import com.obnerex.community.permissions.getContactsPermissionIfPresentInFacade
import com.obnerex.community.permissions.getUnifiedLocationPermissionIfPresentInFacade
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.scopes.InstrumentationScope
import com.obnerex.community.service.AppServices
import com.obnerex.community.sharedcookie.startSharedCookieActivity
import com.obnerex.community.splash.Timing
import com.obnerex.community.update.VersionUpdateManager
import com.obnerex.community.uri.Location2
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.util.AuthConfigUtil
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Implements CoroutineScope through MainScope, so a bare launch runs on the main thread and stops
 * when cancel() is called in onDestroy. Marker calls such as start and mark go to the shared
 * GlobalServices.markerScope.
 */
class CommunitiesWebviewActivity : AppCompatActivity(),
    CoroutineScope by MainScope(),
    MarkerScope<GlobalMarker> by GlobalServices.markerScope {

    /**
     * Built on first use, with the shared logger, this activity and the shared event store.
     */
    internal val ailtnSendLogsHandler: AiltnSendLogsHandler by lazy { AiltnSendLogsHandler(GlobalServices.logger, this, GlobalServices.communityEventStoreManager) }

    /**
     * Starts only on the first await() (from the ON_RESUME observer or update request code [VersionUpdateManager.REQUEST_CODE]),
     * then suspends until the first navigation fragment's JS bridge is bootstrapped. Later awaits
     * reuse the same manager.
     */
    internal val appVersionUpdateManager: Deferred<VersionUpdateManager> = async(start = CoroutineStart.LAZY) { initializeAppVersionUpdateManager() }

    /**
     * Reads the view model's current LiveData value, so it is null until the view model has posted
     * a config.
     */
    val authConfig: AuthConfigUtil.MyDomainAuthConfig? get() = viewModel.authConfig.value

    /**
     * Set to true by recreate() and back to false in onCreate's coroutine once the user is ready.
     */
    private var activityReset: Boolean = false

    private val customTabsManager: CustomTabsManager by lazy { CustomTabsManager(this, GlobalServices.sessionManager, GlobalServices.logger, GlobalServices.markerScope) }
    /**
     * Checked on every onResume; when it is true, the activity finishes instead of resuming
     * navigation.
     */
    private var shouldFinishOnResume = false
    /**
     * Forced into being by the init block when it registers the observer.
     */
    private val recreateAfterBackgroundObserver: RecreateAfterBackgroundObserver by lazy { RecreateAfterBackgroundObserver(this) }

    internal val nativeNavigationManager: NativeNavigationManager by lazy { NativeNavigationManager() }

    /**
     * Exposes the same navigation manager through its position interface;
     * initializeAppVersionUpdateManager reads its first entry.
     */
    val navigationPosition: NavigationPosition get() = nativeNavigationManager

    /**
     * Shares the navigation manager, so permission prompts and results are tied to the current
     * navigation.
     */
    internal val permissionManager: CommunitiesWebviewPermissionManager by lazy {
        CommunitiesWebviewPermissionManager(
            nativeNavigationManager
        )
    }

    /**
     * Made lazily, so cameraPermission, which is set during construction, is already in place when
     * this is first read.
     */
    val fileChooserManager: CommunityFileChooserManager by lazy {
        object : CommunityFileChooserManager(
            this,
            getString(R.string.sanitized_app_name),
            cameraPermission,
            GlobalServices.prominentDisclosureManager
        ) {}
    }

    /**
     * Always false here, so isSplashEnabled yields true and splashTiming yields SPLASH_TIMING.
     */
    internal val isIntegrationTest: Boolean get() = false

    /**
     * Eager, so building the activity also builds the lazy nativeNavigationManager. The same
     * instance goes to the file chooser and to startupPermissionsManager.
     */
    private val cameraPermission = CameraPermission(nativeNavigationManager)

    /**
     * Starts the update check at creation. On every resume it awaits the lazy update manager,
     * which starts it on the first resume.
     */
    private val appUpdateLifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_CREATE -> checkForAppUpdate()
            Lifecycle.Event.ON_RESUME -> checkForAppUpdateResumption()
            else -> { }
        }
    }

    /**
     * Both view models are scoped to this activity's ViewModelStore, so they survive recreate()
     * while the activity instance does not.
     */
    val viewModel: MainViewModel by viewModels()
    private val downloadViewModel: DownloadViewModel by viewModels()

    private val postNotificationsPermission: Permission by lazy {
        // Android 13 (API 33) brought the runtime notification permission; older versions get a
        // permission object that does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PostNotificationsPermission(viewModel)
        } else {
            NoOpPermission()
        }
    }

    /**
     * Both location permissions are built from the Marketing Cloud location setting on the view
     * model, read once on first access.
     */
    private val backgroundPermission: Permission by lazy {
        getBackgroundLocationPermissionIfPresentInFacade(viewModel.isMarketingCloudLocationEnabled())
    }

    private val unifiedLocationPermission: Permission by lazy {
        getUnifiedLocationPermissionIfPresentInFacade(viewModel.isMarketingCloudLocationEnabled())
    }

    /**
     * Holds the same lazy instances that startupPermissionsManager adds to permissionManager, so
     * both see a single object per permission.
     */
    internal val afterLoginPermissions: AfterLoginPermissionRequests by lazy {
        AfterLoginPermissionRequests(
            postNotificationsPermission,
            unifiedLocationPermission,
            backgroundPermission
        )
    }

    /**
     * Only an integration test can turn the splash off, through the EXTRA_SPLASH_ENABLED intent
     * extra, which defaults to false.
     */
    private val isSplashEnabled: Boolean get() = if (isIntegrationTest) {
        intent.getBooleanExtra(EXTRA_SPLASH_ENABLED, false)
    } else {
        true
    }

    /**
     * Takes a Timing parcelable from the intent only under integration test. If it is absent, it
     * falls back to SPLASH_TIMING.
     */
    private val splashTiming: Timing get() {
        if (isIntegrationTest) {
            val timing = IntentCompat.from(intent).getParcelableExtra(EXTRA_SPLASH_TIMING, Timing::class.java)
            if (timing != null) {
                return timing
            }
        }

        return SPLASH_TIMING
    }

    /**
     * runBlocking blocks the calling thread until the suspend lookup returns; onCreate calls this
     * on the main thread only under integration test.
     */
    fun getUnauthenticatedStartPage(): String = runBlocking { unauthenticatedStartPage() }

    /**
     * First touched by setContentView in onCreate. Setting lifecycleOwner lets the layout's
     * LiveData bindings update while the activity is active.
     */
    internal val binding: MainScreenBinding by lazy {
        MainScreenBinding
            .inflate(layoutInflater)
            .apply {
                activity = this@CommunitiesWebviewActivity
                viewModel = this@CommunitiesWebviewActivity.viewModel
                lifecycleOwner = this@CommunitiesWebviewActivity
            }
    }

    /**
     * Looks up the fragment hosted in the webViewCollection container, so it can only be read
     * after setContentView has attached that container.
     */
    val fragmentContainer: NavigationContainer by lazy { binding.webViewCollection.getFragment<NavigationContainer>() }

    private val notificationRefreshReceiver = NotificationRefreshReceiver()

    /**
     * Registered in onStart and unregistered in onStop, so bell refreshes are handled only while
     * the activity is visible. The work runs on BackgroundScope, not the activity scope.
     */
    inner class NotificationRefreshReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            BackgroundScope.launch { refreshNotificationBell(this@CommunitiesWebviewActivity) }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so user switches are seen even while
     * the activity is stopped.
     */
    private val onUserSwitchedCallback =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // no need to finish activity since onUserSwitched was received
                shouldFinishOnResume = false
                launch { onUserSwitchedReceived(this@CommunitiesWebviewActivity) }
            }
        }

    private val onLogoutCompleteCallback =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                launch { onLogoutCompleteReceived() }
            }
        }

    /**
     * Registered only between onStart and onStop; a reset broadcast that arrives while stopped is
     * not received here.
     */
    private val resetWebViewCallback =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                launch { onResetWebViewReceived(this@CommunitiesWebviewActivity) }
            }
        }

    /**
     * Added in the constructor so these observers receive every lifecycle event from ON_CREATE
     * onward.
     */
    init {
        lifecycle.addObserver(BackgroundForegroundObserver(GlobalServices.markerScope))
        lifecycle.addObserver(SessionManagerObserver())
        lifecycle.addObserver(recreateAfterBackgroundObserver)
        lifecycle.addObserver(customTabsManager)
        lifecycle.addObserver(appUpdateLifecycleObserver)
    }

    @Suppress("OverridingDeprecatedMember", "Deprecation")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The binding's first access here inflates the layout and wires the view model into it.
        super.onCreate(savedInstanceState)

        setTheme(R.style.Theme_CommunityMainActivity)
        setContentView(binding.root)

        if (isSplashEnabled) {
            startSplash(splashTiming = splashTiming)
        }

        GlobalServices.biometrics.listenForSessionUpdates(this)
        nativeNavigationManager.onCreate(this)
        // Reads the active site off the main thread. With no site, it hops back to the activity
        // scope for onCreateWithoutSite; otherwise it builds the first fragment. URI.create throws
        // IllegalArgumentException if the site URL is malformed.
        BackgroundScope.launch {
            val site = AppServices.sites.active.value
            if (site == null) {
                this@CommunitiesWebviewActivity.launch { onCreateWithoutSite(this@CommunitiesWebviewActivity) }
            } else if (!isIntegrationTest) {
                nativeNavigationManager.initFragment(this@CommunitiesWebviewActivity, URI.create(site.url))
            }
        }

        // With no splash to dismiss, the experience goes straight to SplashDismissed.
        if (!isSplashEnabled) {
            viewModel.experience.value = Experience.SplashDismissed
        }

        if (isIntegrationTest) {
            GlobalServices.logger.i("This is an integration test. The start URL is: ${getUnauthenticatedStartPage()}")
        }

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(this, onUserSwitchedCallback, IntentFilter("com.salesforce.USERSWITCHED"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, onLogoutCompleteCallback, IntentFilter("com.salesforce.LOGOUT_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Both markers use StartMode.IfNotStarted and run on the instrumentation scope, separate
        // from the activity scope.
        InstrumentationScope.launch {
            start(GlobalMarker.AppColdStart, StartMode.IfNotStarted, ::appColdStartEvent)
        }

        InstrumentationScope.launch {
            start(GlobalMarker.NativeLoad, StartMode.IfNotStarted, ::nativeLoadEvent)
        }

        // Builds the permission list off the main thread; onNewIntent calls the same method again
        // on the main thread.
        BackgroundScope.launch { startupPermissionsManager() }

        // If the first value of the ready flow is false, it refreshes the user and suspends until
        // the user is ready. Only after that does it clear activityReset and run the post-site
        // check.
        launch {
            observeFabButtonClick()

            if (!GlobalServices.userManager.ready.first()) {
                GlobalServices.userManager.refresh()
                GlobalServices.userManager.awaitUserReady()
            }

            activityReset = false
            // In a playground facade, it marks the selected community with the active site and the
            // current user's account.
            if (isPlayground(AppServices.facade)) {
                val site = AppServices.sites.active.first()
                if (site != null) {
                    val user = GlobalServices.userManager.user
                    mark(GlobalMarker.IsCommunitySelected, communitySelectedEvent(site, UserAccount(user.bundle), user))
                }
            }

            BackgroundScope.launch { afterSiteCheck(this@CommunitiesWebviewActivity) }
        }

        // repeatOnLifecycle suspends until the activity is destroyed, so this work gets its own
        // coroutine. The block restarts on each resume and is cancelled on each pause.
        launch {
            downloadViewModel.shouldPromptForLogin.observe(this@CommunitiesWebviewActivity) { promptForLogin(it) }
            downloadViewModel.hasDownloadStarted.observe(this@CommunitiesWebviewActivity) { downloadStarted(it) }

            repeatOnLifecycle(Lifecycle.State.RESUMED) { repeatedResumedWork(this@CommunitiesWebviewActivity) }
        }

        viewModel.checkForUpdate.observe(this) { launch { checkForUpdateReceived(this@CommunitiesWebviewActivity) } }
        // Only a true value starts resuming the update, so a false value is ignored.
        viewModel.needsToResumeOngoingUpdate.observe(this) { shouldResume -> if (shouldResume) {
            launch { resumeOngoingUpdate(this@CommunitiesWebviewActivity) }
        }}
        // Only a RequestPermission action starts the request; any other action is left alone.
        viewModel.postNotificationsUiAction.observe(this) { action ->
            if (action == PermissionUiAction.RequestPermission) {
                launch {
                    postNotificationsRequested(this@CommunitiesWebviewActivity)
                }
            }
        }
    }

    /**
     * Hands the whole after-login group, with the notification, unified location and background
     * location permissions, to requestLoginPermissions.
     */
    internal fun requestPostNotifications() {
        launch {
            afterLoginPermissions.requestLoginPermissions(this@CommunitiesWebviewActivity)
        }
    }

    /**
     * Suspends until the JS bridge of the first navigation entry's engine is bootstrapped, then
     * builds the manager from the view model.
     */
    private suspend fun initializeAppVersionUpdateManager(): VersionUpdateManager {
        return viewModel.getAppVersionUpdateManager(navigationPosition.first().engine.internalBridgeJsInterface.awaitBootstrapped())
    }

    private fun checkForAppUpdate() {
        viewModel.checkForAppUpdate()
    }

    private fun checkForAppUpdateResumption() {
        launch {
            viewModel.checkForAppUpdateResumption(appVersionUpdateManager.await())
        }
    }

    /**
     * setIntent makes later reads of intent, such as in onStart or finishAndRecreate, see this
     * newest intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)

        // A reset request restarts the activity with the new intent. Any other intent re-adds
        // permissions, goes to the navigation manager, and is then handled on the activity scope.
        if (intent?.getBooleanExtra("com.salesforce.ACTION_RESET_WEBVIEW_IF_NEEDED", false) == true) {
            finishAndRecreate()
        } else {
            startupPermissionsManager()
            nativeNavigationManager.onNewIntent(intent)
            launch { handleNewIntent(intent, this@CommunitiesWebviewActivity) }
        }
    }

    @Suppress("OverridingDeprecatedMember", "Deprecation")
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // The saved URL replaces the intent's data only when the current intent parses as a deep
        // link. The rewrite happens before super so that restoration sees the new ACTION_VIEW
        // intent.
        val lastUrl: String? = savedInstanceState.getString(KEY_LAST_URL)
        if (lastUrl != null && GlobalServices.deepLinkManager.parse(intent) != null) {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(lastUrl)
        }

        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onDestroy() {
        // Cancelling first stops pending activity-scope coroutines before the navigation manager
        // is torn down.
        cancel()
        nativeNavigationManager.onDestroy(this)
        // Matches the two registrations made in onCreate.
        unregisterReceiver(onUserSwitchedCallback)
        unregisterReceiver(onLogoutCompleteCallback)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (shouldFinishOnResume) {
            GlobalServices.logger.i("A flag has been set to finish the main activity while it was resuming. Finishing the main activity.")
            finish()
            return
        }

        // Observes a single preload result, then detaches itself
        viewModel.isPreloadCheckSuccessful.observe(this, object : Observer<Boolean> {
            override fun onChanged(value: Boolean) {
                // The navigation manager resumes only on a true result; a false result still
                // removes the observer. Each onResume adds a fresh observer.
                if (value) nativeNavigationManager.onResume(this@CommunitiesWebviewActivity)
                runOnUiThread { viewModel.isPreloadCheckSuccessful.removeObserver(this) }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Matches the two unregistrations in onStop.
        ContextCompat.registerReceiver(this, notificationRefreshReceiver, IntentFilter("com.salesforce.REFRESH_NOTIFICATION_BELL"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, resetWebViewCallback, IntentFilter("com.salesforce.ACTION_RESET_WEBVIEW_IF_NEEDED"), ContextCompat.RECEIVER_NOT_EXPORTED)

        // Geofence registration and the notification request from an intent extra run only for a
        // logged-in user. Navigation onStart runs in every case.
        if (GlobalServices.userManager.user is User.LoggedIn) {
            GlobalServices.marketingCloudManager.registerForGeofencePushIfNeeded(unifiedLocationPermission, this)
            if (intent.getBooleanExtra("come.salesforce.REQUEST_POST_NOTIFICATION", false)) {
                viewModel.requestPostNotifications()
            }
        }

        nativeNavigationManager.onStart(this@CommunitiesWebviewActivity)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(notificationRefreshReceiver)
        unregisterReceiver(resetWebViewCallback)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("Deprecation", "OverridingDeprecatedMember")
    override fun onBackPressed() {
        // Before navigation is ready, the default back handling applies.
        if (nativeNavigationManager.isReady()) {
            launch {
                // Steps back in the current web view's history when it has any. Otherwise it moves
                // the task to the background instead of finishing. With no current fragment, the
                // default handling runs.
                val fragment: CommunityWebViewFragment? = nativeNavigationManager.current() as CommunityWebViewFragment?
                if (fragment != null) {
                    val engine = fragment.engine
                    if (engine.canGoBack()) {
                        engine.goBack()
                    } else {
                        moveTaskToBack(true)
                    }
                } else {
                    super.onBackPressed()
                }
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Observes with this activity as lifecycle owner, so clicks are handled only while it is
     * active.
     */
    private fun observeFabButtonClick() {
        viewModel.fabButtonClick.observe(this) { event ->
            // Only proceed if the event has not been handled yet and carries a click
            if (event.getContentIfNotHandled() == true) {
                // Runs through GlobalServices.globalLaunch instead of the activity scope.
                GlobalServices.globalLaunch {
                    fabButtonRequested(this@CommunitiesWebviewActivity)
                }
            }
        }
    }

    /**
     * The calendar and contacts permissions are looked up from the facade on each call. The other
     * six are the same objects each time.
     */
    private fun startupPermissionsManager() {
        // Add all "automatic" permissions to the manager.
        permissionManager.apply {
            addPermissions(
                BiometricsPermission(),
                AudioVideoCapturePermission(),
                cameraPermission,
                postNotificationsPermission,
                unifiedLocationPermission,
                backgroundPermission,
                getCalendarPermissionIfPresentInFacade(),
                getContactsPermissionIfPresentInFacade(),
            )
        }
    }

    /**
     * Loads the Home URL in the first navigation entry, not in the current one.
     */
    internal suspend fun reloadCommunity() {
        GlobalServices.logger.i("Reloading the community")
        nativeNavigationManager.first().loadUrl(LoadUrlMode.Home)
    }

    /**
     * The three custom-tab overloads run in the activity scope and are dropped once onDestroy
     * cancels it; the shared-cookie overload starts its activity directly.
     */
    fun show(externalBrowser: Location2.Managed.ExternalBrowser) {
        launch { customTabsManager.show(externalBrowser) }
    }

    fun show(external: Location2.Managed.External) {
        launch { customTabsManager.show(external) }
    }

    fun show(inAppBrowser: Location2.Managed.InAppBrowser) {
        launch { customTabsManager.show(inAppBrowser) }
    }

    fun show(sharedCookie: Location2.Managed.SharedCookie) {
        startSharedCookieActivity(sharedCookie)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Results are routed only when a current web view fragment exists. A VersionUpdateManager
        // result awaits the lazy manager, which starts it if no resume has yet.
        launch {
            val fragment: CommunityWebViewFragment? = nativeNavigationManager.current() as CommunityWebViewFragment?
            if (fragment != null) {
                when (requestCode) {
                    70 -> fragmentContainer.biometrics.handleDeviceCredentialsRequest(resultCode)
                    FILE_CHOOSER_REQUEST -> fragment.engine.webChromeClient.fileChooserManager.onImageFileSelected(resultCode, intent)
                    MarketingCloudManager.GEOFENCE_REQUEST_CODE -> GlobalServices.marketingCloudManager.enableGeofencePush()
                    VersionUpdateManager.REQUEST_CODE -> appVersionUpdateManager.await().onActivityResult(this@CommunitiesWebviewActivity, resultCode)
                    else -> super.onActivityResult(requestCode, resultCode, intent)
                }
            }
        }
    }

    /**
     * Forwards permission results to [permissionManager].
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        permissionManager.onRequestPermissionsResult(
            this,
            requestCode,
            permissions,
            grantResults,
        )
    }

    /**
     * Flags the reset and blocks the main thread until the navigation manager has handled the user
     * switch. Only then does it replace the LiveData and recreate.
     */
    override fun recreate() {
        activityReset = true
        runBlocking { nativeNavigationManager.onUserSwitched(this@CommunitiesWebviewActivity) }
        // The view model outlives the activity: the new one waits for its own pre-check.
        viewModel.isPreloadCheckSuccessful = MutableLiveData()
        super.recreate()
    }

    /**
     * Starts a fresh instance with the current intent, the one onNewIntent last set.
     */
    fun finishAndRecreate() {
        finish()
        startActivity(intent)
    }

    companion object {
        /**
         * Intent extra keys read by the integration-test branches of isSplashEnabled and
         * splashTiming.
         */
        internal const val EXTRA_IS_INTEGRATION_TEST = "isIntegrationTest"
        internal const val EXTRA_SPLASH_ENABLED = "splashEnabled"
        internal const val EXTRA_SPLASH_TIMING = "splashScreenTimeoutMs"

        @Deprecated("This constant is unused. The active site will now be set to the mock webserver URL during tests.")
        internal const val EXTRA_INTEGRATION_TEST_URL = "extraIntegrationTestUrl"

        /**
         * Prefixed with the companion's qualified name, giving
         * com.obnerex.community.activity.CommunitiesWebviewActivity.Companion.KEY_LAST_URL.
         */
        private val KEY_LAST_URL: String = "${Companion::class.qualifiedName}.KEY_LAST_URL"
    }
}
