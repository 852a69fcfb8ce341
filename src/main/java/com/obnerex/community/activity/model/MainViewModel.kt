package com.obnerex.community.activity.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.service.AppServices
import com.obnerex.community.update.VersionUpdateManager
import com.obnerex.community.webview.WebkitManager
import com.salesforce.androidsdk.util.AuthConfigUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The main screen's state: what it shows, the pre-check result, the developer menu button, the
 * app update and the post-notifications permission steps.
 */
class MainViewModel : ViewModel() {

    val experience: MutableLiveData<Experience> = MutableLiveData(Experience.Splash)

    val contentExperience: MutableLiveData<ContentExperience> = MutableLiveData()

    /**
     * The My Domain auth configuration of the active site, set by the pre-check.
     */
    val authConfig: StateFlow<AuthConfigUtil.MyDomainAuthConfig?> get() = AppServices.authConfigUpdater

    /**
     * True once the splash is dismissed.
     */
    val shouldShowContent: LiveData<Boolean> = Transformations.map(experience) { it == Experience.SplashDismissed }

    var isPreloadCheckSuccessful: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * True when the current tab needs a user and none is logged in.
     */
    val isTabAuthenticated: MutableLiveData<Boolean> = MutableLiveData()

    val checkForBiometrics: MutableStateFlow<BiometricsState> = MutableStateFlow(BiometricsState.Gone)

    val invalidWebkitVersion: MutableLiveData<WebkitManager.Version.Invalid?> = MutableLiveData()

    val fabButtonClick: MutableLiveData<Event<Boolean>> = MutableLiveData()

    /**
     * The developer menu button shows only when developer support is enabled.
     */
    val shouldShowFabButton: Boolean get() = GlobalServices.sdkManager.isDevSupportEnabled()

    val checkForUpdate: MutableLiveData<Unit> = MutableLiveData()

    val needsToResumeOngoingUpdate: MutableLiveData<Boolean> = MutableLiveData()

    val postNotificationsUiAction: MutableLiveData<PermissionUiAction> = MutableLiveData()

    private val marketingCloudLocationEnabled: LiveData<Boolean> by lazy {
        MutableLiveData(AppServices.facade.marketingCloudPushes.any { it.locationEnabled })
    }

    private var appVersionUpdateManager: VersionUpdateManager? = null

    fun onFabButtonClick() {
        fabButtonClick.value = Event(true)
    }

    fun isMarketingCloudLocationEnabled(): LiveData<Boolean> = marketingCloudLocationEnabled

    fun requestPostNotifications() {
        postNotificationsUiAction.postValue(PermissionUiAction.RequestPermission)
    }

    fun showPostNotificationsGrantedUi() {
        postNotificationsUiAction.postValue(PermissionUiAction.ShowGranted)
    }

    fun alreadyGrantedPostNotifications() {
        postNotificationsUiAction.postValue(PermissionUiAction.AlreadyGranted)
    }

    fun showPostNotificationsRationale() {
        postNotificationsUiAction.postValue(PermissionUiAction.ShowRationale)
    }

    fun showPostNotificationsDeniedUi() {
        postNotificationsUiAction.postValue(PermissionUiAction.ShowDenied)
    }

    fun enableMarketingCloudPush() {
        GlobalServices.marketingCloudManager.enablePush()
    }

    fun checkForAppUpdate() {
        checkForUpdate.postValue(Unit)
    }

    /**
     * Asks the activity to resume an update that was started and not finished.
     */
    suspend fun checkForAppUpdateResumption(manager: VersionUpdateManager) {
        if (manager.isUpdateInProgress()) {
            needsToResumeOngoingUpdate.postValue(true)
        }
    }

    /**
     * Called once the site's bridge is bootstrapped (with its navigation JSON); the same manager is
     * returned on later calls.
     */
    fun getAppVersionUpdateManager(bootstrapJson: String?): VersionUpdateManager =
        appVersionUpdateManager ?: VersionUpdateManager(AppServices.appUpdateManager, GlobalServices.logger).also {
            GlobalServices.logger.i("Creating the app update manager after bootstrap (navigation JSON: ${bootstrapJson != null})")
            appVersionUpdateManager = it
        }
}
