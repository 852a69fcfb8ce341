package com.obnerex.community.biometrics

import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.data.SessionQueries
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.model.User
import com.salesforce.obnerex.facade.api.FacadeCompat
import com.salesforce.obnerex.facade.api.UserPermissionTypeCompat
import com.squareup.sqldelight.runtime.coroutines.asFlow
import com.squareup.sqldelight.runtime.coroutines.mapToOneOrNull
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Decides when the biometric lock covers the app: the configuration lists the biometrics
 * permission and a user is logged in. Once unlocked, the app stays unlocked until a new app session
 * starts (after a long enough stay in the background).
 */
class BiometricsManager(
    private val facade: FacadeCompat,
    private val sessionQueries: SessionQueries,
    private val logger: Logger
) {
    private var isUnlocked = false
    private var sessionId: String? = null
    private var enrollmentDialog: AlertDialog? = null

    private val isLockRequired: Boolean
        get() = facade.userPermissions.any { it.type == UserPermissionTypeCompat.BIOMETRICS } &&
            GlobalServices.userManager.user is User.LoggedIn

    /**
     * Locks again when a new app session starts while the activity lives, once its pre-check has
     * passed (before that, the pre-check's own call locks).
     */
    fun listenForSessionUpdates(activity: CommunitiesWebviewActivity) {
        activity.launch {
            sessionQueries.selectActive().asFlow().mapToOneOrNull()
                .filterNotNull()
                .map { it.uuid }
                .distinctUntilChanged()
                .collect { id ->
                    val previous = sessionId
                    sessionId = id
                    if (previous != null && previous != id) {
                        logger.i("A new app session started")
                        isUnlocked = false
                        if (activity.viewModel.isPreloadCheckSuccessful.value == true) {
                            checkBiometricLock(activity)
                        }
                    }
                }
        }
    }

    fun checkBiometricLock(activity: CommunitiesWebviewActivity) {
        if (!isLockRequired) {
            logger.i("The biometric lock is not required")
            return
        }
        if (isUnlocked) {
            return
        }
        logger.i("The biometric lock is required")
        activity.fragmentContainer.addBiometrics()
    }

    fun unlock(activity: CommunitiesWebviewActivity) {
        isUnlocked = true
        activity.fragmentContainer.removeBiometrics()
    }

    fun isEnrollmentDialogShown(): Boolean = enrollmentDialog?.isShowing == true

    fun clearEnrollmentDialog() {
        enrollmentDialog?.dismiss()
        enrollmentDialog = null
    }

    /**
     * Offers the security settings, where a fingerprint, face or passcode can be set up.
     */
    fun getEnrollmentDialog(activity: androidx.fragment.app.FragmentActivity): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle(R.string.biometric_enrollment_title)
            .setMessage(R.string.biometric_enrollment_message)
            .setPositiveButton(R.string.biometric_enrollment_settings) { _, _ ->
                activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            }
            .setNegativeButton(R.string.biometric_enrollment_cancel, null)
            .setOnDismissListener { enrollmentDialog = null }
            .create()
            .also { enrollmentDialog = it }
}
