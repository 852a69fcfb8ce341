package com.obnerex.community.activity

import android.content.Intent
import androidx.annotation.MainThread
import com.mobilecommunities.facade.extensions.toLogin
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.model.User
import com.obnerex.community.service.AppServices
import com.salesforce.androidsdk.util.AuthConfigUtil
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * The pre-check once the user is ready: reads the active site's auth configuration and, for a
 * logged-in user, checks API access. Its result lets navigation and the lock go on; a logged-in
 * user is then asked for the after-login permissions.
 */
internal suspend fun afterSiteCheck(activity: CommunitiesWebviewActivity) {
    val site = AppServices.sites.active.value
    if (site == null) {
        GlobalServices.logger.w("The pre-check found no active site")
        activity.viewModel.isPreloadCheckSuccessful.postValue(false)
        return
    }

    val authConfig = try {
        AuthConfigUtil.getMyDomainAuthConfig(URI(site.url).toLogin(site.hasSlashS).toString())
    } catch (e: Exception) {
        GlobalServices.logger.w("The auth configuration of ${site.url} could not be read", e)
        null
    }
    if (authConfig != null) {
        AppServices.authConfigUpdater.value = authConfig
    }

    val isLoggedIn = GlobalServices.userManager.user is User.LoggedIn
    val access = if (isLoggedIn) {
        try {
            GlobalServices.accessFaultManager.performApiAccessCheck2()
        } catch (e: Throwable) {
            AccessFaultManager.AccessResult.ERROR
        }
    } else {
        null
    }
    val isSuccessful = access !is AccessFaultManager.AccessResult.NOACCESS && access !is AccessFaultManager.AccessResult.FAIL
    GlobalServices.logger.i("The pre-check ${if (isSuccessful) "passed" else "failed"}")
    activity.viewModel.isPreloadCheckSuccessful.postValue(isSuccessful)

    if (isSuccessful && isLoggedIn) {
        activity.viewModel.requestPostNotifications()
    }
}

/**
 * With no active site, the first known site is made active and loaded; with none at all the
 * pre-check fails and the splash offers a retry.
 */
@MainThread
internal suspend fun onCreateWithoutSite(activity: CommunitiesWebviewActivity) {
    val site = AppServices.mutableSites.all().firstOrNull()
    if (site == null) {
        GlobalServices.logger.e("No site is configured")
        activity.viewModel.isPreloadCheckSuccessful.value = false
        return
    }
    GlobalServices.logger.w("No site was active, so ${site.url} is made active")
    AppServices.mutableSites.setActive(site.id)
    activity.nativeNavigationManager.initFragment(activity, URI.create(site.url))
}

/**
 * Runs each time the activity is resumed: the notification bell catches up with what came while
 * it was not visible.
 */
@MainThread
internal suspend fun repeatedResumedWork(activity: CommunitiesWebviewActivity) {
    activity.refreshNotifications()
}

/**
 * A new intent with a deep link shows its page.
 */
@MainThread
internal fun handleNewIntent(intent: Intent?, activity: CommunitiesWebviewActivity) {
    val uri = GlobalServices.deepLinkManager.parse(intent) ?: return
    GlobalServices.logger.i("Opening the deep link $uri")
    activity.nativeNavigationManager.show(activity, uri)
}

@MainThread
internal suspend fun onUserSwitchedReceived(activity: CommunitiesWebviewActivity) = activity.onUserSwitched()

/**
 * Once the sign-in SDK has logged the user out, the main activity closes unless a user is still
 * logged in (another account).
 */
@MainThread
internal suspend fun CommunitiesWebviewActivity.onLogoutCompleteReceived() {
    GlobalServices.userManager.refresh()
    if (GlobalServices.userManager.user !is User.LoggedIn) {
        GlobalServices.logger.i("The logout is complete. Finishing the main activity.")
        finish()
    }
}

@MainThread
internal fun onResetWebViewReceived(activity: CommunitiesWebviewActivity) = activity.recreate()

internal suspend fun refreshNotificationBell(activity: CommunitiesWebviewActivity) =
    withContext(Dispatchers.Main) { activity.refreshNotifications() }

@MainThread
internal fun CommunitiesWebviewActivity.promptForLogin(shouldPrompt: Boolean) {
    if (shouldPrompt) {
        loginAction().invoke()
    }
}

@MainThread
internal fun CommunitiesWebviewActivity.downloadStarted(hasStarted: Boolean) = onDownloadStateChanged().invoke(hasStarted)

@MainThread
internal suspend fun checkForUpdateReceived(activity: CommunitiesWebviewActivity) = activity.checkForUpdate()

@MainThread
internal suspend fun resumeOngoingUpdate(activity: CommunitiesWebviewActivity) = activity.requestAppUpdate()

@MainThread
internal suspend fun postNotificationsRequested(activity: CommunitiesWebviewActivity) = activity.requestPostNotificationsWhenVisible()

/**
 * The active site's URL, once a site is active.
 */
internal suspend fun CommunitiesWebviewActivity.unauthenticatedStartPage(): String =
    AppServices.sites.active.filterNotNull().first().url
