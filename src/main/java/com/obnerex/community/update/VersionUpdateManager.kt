package com.obnerex.community.update

import android.app.Activity
import android.content.IntentSender
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.obnerex.community.data.Logger
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Checks the Play store for an update of the app and runs it as an immediate update, resuming one
 * that was started and not finished.
 */
class VersionUpdateManager(
    private val appUpdateManager: AppUpdateManager,
    private val logger: Logger
) {

    /**
     * Starts the update flow when the store offers an immediate update.
     */
    suspend fun checkForUpdate(activity: Activity) {
        val info = appUpdateInfo() ?: return
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            logger.i("An app update is available")
            startUpdateFlow(activity, info)
        } else {
            logger.i("No app update is available")
        }
    }

    /**
     * Starts (or resumes) the update flow when an update is offered or under way.
     */
    suspend fun requestUpdate(activity: Activity) {
        val info = appUpdateInfo() ?: return
        when (info.updateAvailability()) {
            UpdateAvailability.UPDATE_AVAILABLE, UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> startUpdateFlow(activity, info)
            else -> logger.i("No app update to request")
        }
    }

    suspend fun isUpdateInProgress(): Boolean =
        appUpdateInfo()?.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS

    /**
     * The result of the update flow started with [REQUEST_CODE].
     */
    fun onActivityResult(activity: Activity, resultCode: Int) {
        when (resultCode) {
            Activity.RESULT_OK -> logger.i("The app update was accepted")
            Activity.RESULT_CANCELED -> logger.w("The app update was cancelled by the user in ${activity.localClassName}")
            else -> logger.e("The app update failed with result $resultCode")
        }
    }

    private fun startUpdateFlow(activity: Activity, info: AppUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, REQUEST_CODE)
        } catch (e: IntentSender.SendIntentException) {
            logger.e("The app update could not be started", e)
        }
    }

    /**
     * The store's answer, or null when the store can't be reached.
     */
    private suspend fun appUpdateInfo(): AppUpdateInfo? = suspendCancellableCoroutine { continuation ->
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { continuation.resume(it) }
            .addOnFailureListener {
                logger.w("The app update information could not be read", it)
                continuation.resume(null)
            }
    }

    companion object {
        const val REQUEST_CODE = 67892
    }
}
