/*
 * Robolectric tests of the lock screen that covers the main web activity when the user's
 * permissions include biometrics. launchLocked sets up that state: it wraps the facade, logs in,
 * launches the main activity and waits until the lock and the prompt fragment are up. Each test
 * then answers the lock one way: with prompt callback results, with a device-credential activity
 * result, or with the log-out button. isLocked and isUnlocked check the fragment's two containers
 * and the view model's checkForBiometrics state together, so a lock shown on screen but not in the
 * model, or the reverse, fails. Each test serves the site first and shuts it down last.
 */
package com.obnerex.community.biometrics

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.biometric.BiometricPrompt
import com.obnerex.community.*
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.model.BiometricsState
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.User
import com.obnerex.community.service.PlayPubFacadeService
import com.salesforce.obnerex.facade.api.FacadeCompat
import com.salesforce.obnerex.facade.api.UserPermissionCompat
import com.salesforce.obnerex.facade.api.UserPermissionTypeCompat
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A logged-in user of a configuration that requires the lock opens the app. */
private fun launchLocked(): CommunitiesWebviewActivity {
    // Read before replacement is assigned, so the delegate below is the facade as it stood then,
    // not the wrapper itself.
    val shipped = PlayPubFacadeService.facade
    // Kotlin class delegation forwards every member to shipped except the one overridden here.
    PlayPubFacadeService.replacement = object : FacadeCompat by shipped {
        // A single BIOMETRICS permission is what this user gets; the other two arguments are
        // passed as they stand.
        override val userPermissions = listOf(UserPermissionCompat(UserPermissionTypeCompat.BIOMETRICS, "en", ""))
    }
    // Logging in comes before the launch, so the activity starts with a logged-in user.
    logIn()
    val activity = launchMain().get()
    playPage(activity, null)
    // The lock appears asynchronously, so this idles until all three conditions of isLocked hold
    // at once.
    assertTrue(idleUntil { isLocked(activity) })
    // the prompt is asked: androidx.biometric's own fragment joins the lock
    assertNotNull(activity.fragmentContainer.biometrics.childFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment"))
    return activity
}

/**
 * Checks once without idling; callers that need to wait wrap it in idleUntil or idle first.
 */
private fun isLocked(activity: CommunitiesWebviewActivity) = activity.fragmentContainer.binding.let {
    it.biometricContainer.visibility == View.VISIBLE && it.webContainer.visibility == View.GONE &&
        activity.viewModel.checkForBiometrics.value == BiometricsState.Visible
}

/**
 * Unlike isLocked, this idles itself and returns idleUntil's result, which is false if the state
 * never settles.
 */
private fun isUnlocked(activity: CommunitiesWebviewActivity) = idleUntil {
    activity.fragmentContainer.binding.let { it.webContainer.visibility == View.VISIBLE && it.biometricContainer.visibility == View.GONE } &&
        activity.viewModel.checkForBiometrics.value == BiometricsState.Gone
}

@RunWith(RobolectricTestRunner::class)
class BiometricLockTest {
    @Test fun eachPromptResultShowsItsButtonsAndSuccessUnlocks() {
        val site = serveSite()
        val activity = launchLocked()
        val lock = activity.fragmentContainer.biometrics
        // The test answers as the prompt would, by calling the lock fragment's own callback
        // directly.
        val callback = lock.getAuthenticationCallback()
        fun view(id: Int) = lock.requireView().findViewById<View>(id)
        // retry, passcode, settings, log-out, browser; then the bar's orientation
        fun shown() = listOf(R.id.biometricRetryButton, R.id.biometricPasscodeButton, R.id.biometricSettingsButton,
            R.id.biometricLogoutButton, R.id.biometricBrowserButton).joinToString("") { if (view(it).visibility == View.VISIBLE) "1" else "0" } +
            if ((view(R.id.biometricButtonBar) as LinearLayout).orientation == LinearLayout.VERTICAL) "v" else "h"
        // Missing hardware shows passcode, log-out and browser only, on a vertical bar, and the
        // status shows the error text as given.
        callback.onAuthenticationError(BiometricPrompt.ERROR_HW_NOT_PRESENT, "no hardware")
        assertEquals("01011v", shown())
        assertEquals("no hardware", (view(R.id.biometricStatus) as TextView).text.toString())
        // A user cancel adds retry to that same set.
        callback.onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "canceled")
        assertEquals("11011v", shown())
        // No enrolled biometrics swaps retry for settings.
        callback.onAuthenticationError(BiometricPrompt.ERROR_NO_BIOMETRICS, "none enrolled")
        assertEquals("01111v", shown())
        // the fourth result of this show: every fallback, settings included
        callback.onAuthenticationError(BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL, "no credential")
        assertEquals("01111v", shown())
        // showBiometrics starts a new show: every button is hidden and the bar is horizontal
        // again.
        lock.showBiometrics()
        assertEquals("00000h", shown())
        // The same error as the fourth result above, now the first of its show, leaves passcode
        // out (00111h against 01111v), so the number of results in a show decides the buttons.
        callback.onAuthenticationError(BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL, "no credential")
        assertEquals("00111h", shown())
        lock.showBiometrics()
        // Three failed attempts show only passcode and log-out, still on a horizontal bar.
        repeat(3) { callback.onAuthenticationFailed() }
        assertEquals("01010h", shown())
        // The fourth failure adds the browser and turns the bar vertical.
        callback.onAuthenticationFailed()
        assertEquals("01011v", shown())
        // The result is built by reflection through its single declared constructor, with a null
        // crypto object and the biometric type; single() throws if the class has more than one
        // constructor.
        callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult::class.java.declaredConstructors.single()
            .apply { isAccessible = true }.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC) as BiometricPrompt.AuthenticationResult)
        // Success alone ends the lock; none of the errors or failures above did.
        assertTrue(isUnlocked(activity))
        site.shutdown()
    }
}

@RunWith(RobolectricTestRunner::class)
class BiometricCredentialTest {
    @Test fun aConfirmedDeviceCredentialUnlocks() {
        val site = serveSite()
        val activity = launchLocked()
        // A canceled credential result, sent with the same request code as the confirmed one
        // below, leaves the lock up.
        shadowOf(activity).callOnActivityResult(70, RESULT_CANCELED, null)
        // isLocked does not wait, so this idle gives the result time to act before the check.
        idleFor(300)
        assertTrue(isLocked(activity))
        // RESULT_OK on that code unlocks.
        shadowOf(activity).callOnActivityResult(70, RESULT_OK, null)
        assertTrue(isUnlocked(activity))
        site.shutdown()
    }
}

@RunWith(RobolectricTestRunner::class)
class BiometricLogoutTest {
    @Test fun theLogOutButtonLogsOut() {
        val site = serveSite()
        val activity = launchLocked()
        // The button is found in the lock fragment's own view and clicked directly.
        activity.fragmentContainer.biometrics.requireView().findViewById<View>(R.id.biometricLogoutButton).performClick()
        // Logout runs asynchronously: the user must leave LoggedIn, the account manager must drop
        // its current user and the login activity must be the next one started.
        assertTrue(idleUntil { GlobalServices.userManager.user !is User.LoggedIn })
        assertNull(GlobalServices.sdkManager.getUserAccountManager().currentUser)
        assertEquals(CommunitiesLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        site.shutdown()
    }
}
