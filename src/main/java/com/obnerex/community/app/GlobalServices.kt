/*
 * Holds the app's shared services in one object. application and sdkManager are lateinit and must
 * be assigned before they are first read; facade, logger and markerScope forward to AppServices on
 * every read; the rest are built by lazy on first access and kept. First access can chain
 * creation, since sessionManager needs markerScope and accessFaultManager needs userManager and
 * logger. It also launches work on the app scope and opens the main activity.
 */
package com.obnerex.community.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.AndroidTime
import com.obnerex.community.ailtn.CommunityEventStoreManager
import com.obnerex.community.ailtn.SessionManagerImpl
import com.obnerex.community.biometrics.BiometricsManager
import com.obnerex.community.data.Logger
import com.obnerex.community.deeplink.DeepLinkManager
import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.faultcheck.NavigationMemoryManager
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marketingcloud.MarketingCloudManager
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManager
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.sdk.CommunitySDKManager
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.service.DedupeJob
import com.obnerex.community.service.PlayPubServices
import com.obnerex.community.service.SessionManager
import com.obnerex.community.service.cookieSetAndBroadcastJob
import com.salesforce.obnerex.facade.api.FacadeCompat
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The app's single instances, each created where it is first needed. The Application class sets
 * [application] and [sdkManager] at start.
 */
object GlobalServices {
    /**
     * Reading it before CommunityApplication.onCreate assigns it throws
     * UninitializedPropertyAccessException, which Logger.defaultLogFile catches.
     */
    lateinit var application: Application
    lateinit var sdkManager: CommunitySDKManager

    val facade: FacadeCompat get() = AppServices.facade
    val logger: Logger get() = AppServices.logger
    val markerScope: MarkerScope<GlobalMarker> get() = AppServices.markerScope
    /**
     * Built from the database's session queries, AppScope, the wall clock and the marker scope; by
     * lazy makes first access thread-safe and returns the same instance afterwards.
     */
    val sessionManager: SessionManager by lazy { SessionManagerImpl(PlayPubServices.database.sessionQueries, AppScope, AndroidTime(), markerScope) }
    val communityEventStoreManager: CommunityEventStoreManager by lazy { CommunityEventStoreManager() }
    val userManager: CommunityUserManager by lazy { CommunityUserManager(logger) }
    val cookieSetAndBroadcast: DedupeJob<Boolean, Context> by lazy { cookieSetAndBroadcastJob() }
    val networkCacheManager: NavigationMemoryManager by lazy { NavigationMemoryManager() }
    /**
     * Not a second instance: a getter forwarding to networkCacheManager, so both names share one
     * NavigationMemoryManager.
     */
    val uriMemoryManager: NavigationMemoryManager get() = networkCacheManager
    val accessFaultManager: AccessFaultManager by lazy { AccessFaultManager(userManager, logger) }
    val deepLinkManager: DeepLinkManager by lazy { DeepLinkManager(facade) }
    val biometrics: BiometricsManager by lazy { BiometricsManager(facade, PlayPubServices.database.sessionQueries, logger) }
    val prominentDisclosureManager: ProminentDisclosureManager by lazy { ProminentDisclosureManager() }
    /**
     * Needs application, so reading it before onCreate assigns application throws.
     */
    val marketingCloudManager: MarketingCloudManager by lazy { MarketingCloudManager(application, facade, logger) }

    /**
     * Runs [block] on the app's scope, so it outlives the activity that asked for it.
     */
    fun globalLaunch(block: suspend CoroutineScope.() -> Unit): Job = AppScope.launch(block = block)

    /**
     * Opens the main activity, on [uri] when one is given. A running main activity restarts, so
     * that its pages load with the new session.
     */
    fun startMainActivity(context: Context, uri: URI?) {
        // NEW_TASK allows starting from a non-activity context; with the default launch mode,
        // CLEAR_TOP finishes a running instance and the activities above it and creates a new one.
        val intent = Intent(context, CommunitiesWebviewActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("com.salesforce.ACTION_RESET_WEBVIEW_IF_NEEDED", true)
        // Only a non-null uri sets ACTION_VIEW and the data, converted from java.net.URI to
        // android.net.Uri through its string form; otherwise the activity starts with no data.
        uri?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it.toString()) }
        context.startActivity(intent)
    }
}
