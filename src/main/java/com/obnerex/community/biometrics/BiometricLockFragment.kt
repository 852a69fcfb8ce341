/*
 * Keeps the app behind a biometric or device-credential check and shows recovery buttons when that
 * check fails. showBiometrics resets the button bar and status, makes the view visible and opens a
 * BiometricPrompt, while hideBiometrics cancels the prompt and hides the view. All outcomes arrive
 * in one AuthenticationCallback built in onCreateView. That callback stores the last error code,
 * counts attempts and reveals retry, passcode, settings, logout and browser buttons by error kind.
 * The passcode button uses that stored code to choose between a credential-only prompt and the
 * keyguard's confirm-credential activity. A successful prompt, or RESULT_OK passed to
 * handleDeviceCredentialsRequest, unlocks through biometrics.unlock when the host is a
 * CommunitiesWebviewActivity.
 */
package com.obnerex.community.biometrics

import android.app.Activity.RESULT_OK
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
import androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.GlobalServices.biometrics
import com.obnerex.community.app.GlobalServices.logger
import com.obnerex.community.app.GlobalServices.sdkManager
import com.obnerex.community.databinding.BiometricLockBinding
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Coroutines started with launch run in a MainScope owned by the fragment, so their bodies start
 * on the main thread. mark comes from GlobalServices.markerScope, to which MarkerScope is
 * delegated.
 */
class BiometricLockFragment : Fragment(), CoroutineScope by MainScope(), MarkerScope<GlobalMarker> by GlobalServices.markerScope {

    /**
     * Request code under which authenticationFallbackLegacy starts the keyguard confirm-credential
     * activity.
     */
    private val OS_PASSCODE_REQUEST_CODE = 70

    /**
     * Inflated once per fragment instance on first access, so every call to onCreateView returns
     * the same root and all binding writes go to that view tree.
     */
    private val binding: BiometricLockBinding by lazy {
        BiometricLockBinding.inflate(layoutInflater)
    }

    /**
     * The main prompt accepts a weak biometric or the device PIN, pattern or password, so the user
     * can switch to the credential inside the same dialog.
     */
    private val allowedAuthenticators = BIOMETRIC_WEAK or DEVICE_CREDENTIAL

    /**
     * Holds the code from the last onAuthenticationError. Success and onAuthenticationFailed set
     * it back to 0, and useFallback reads it to choose a fallback path.
     */
    private var lastAuthenticationError: Int = 0
    /**
     * Counts errors and rejected matches since the last reset. resetUIState and a success set it
     * back to 0, and reaching 4 expands the button bar.
     */
    internal var attempts: Int = 0
    /**
     * Set true by every authentication error and set false at the end of showBiometrics.
     */
    internal var preventAuthOnRestart: Boolean = false

    /**
     * Created in onCreateView, so calling hideBiometrics or any prompt method before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var biometricPrompt: BiometricPrompt

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = binding.root
        // The prompt is bound to this fragment with one callback, so the main prompt and the
        // credential-only fallback both report to the same handlers.
        biometricPrompt = BiometricPrompt(this, getAuthenticationCallback())

        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Coroutines launched for this lock end with it.
        cancel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Each lookup uses a safe call, so a button missing from the layout gets no listener and
        // no error.
        view.findViewById<Button>(R.id.biometricRetryButton)?.setOnClickListener {
            showBiometricDialog()
        }

        view.findViewById<Button>(R.id.biometricPasscodeButton)?.setOnClickListener {
            useFallback()
        }

        view.findViewById<Button>(R.id.biometricSettingsButton)?.setOnClickListener {
            logger.i("Starting the OS security settings activity.")
            val settingsIntent = Intent(Settings.ACTION_SECURITY_SETTINGS)
            startActivity(settingsIntent)
        }

        // Logs out first, then runs the same unlock path that a successful authentication uses.
        view.findViewById<Button>(R.id.biometricLogoutButton)?.setOnClickListener {
            sdkManager.logout(requireActivity())
            unlock()
        }

        view.findViewById<Button>(R.id.biometricBrowserButton)?.setOnClickListener {
            // Runs inside a coroutine on the fragment's MainScope, so the cancel in onDestroy also
            // stops it.
            launch {
                browserFallback(this@BiometricLockFragment)
            }
        }
    }

    private fun updateTitleText() {
        // Checks only the biometric class and not the device credential. With no usable biometric,
        // e.g. BIOMETRIC_ERROR_NONE_ENROLLED, the description asks for the passcode instead.
        val error = BiometricManager.from(requireContext()).canAuthenticate(BIOMETRIC_WEAK)
        binding.biometricDescription.text = if (error == BIOMETRIC_SUCCESS) {
            getString(R.string.unlock_with_biometrics)
        } else {
            getString(R.string.unlock_with_passcode)
        }
    }

    fun showBiometrics() {
        // Resetting first clears the buttons and the attempt count left from an earlier session
        // before the new prompt appears.
        resetUIState()

        view?.visibility = View.VISIBLE
        showBiometricDialog()
        // authenticate returns before the user answers, so this flag is cleared right after the
        // prompt is requested, and a later error callback can set it true again.
        preventAuthOnRestart = false
    }

    fun hideBiometrics() {
        // Stops any open prompt before the view is hidden.
        biometricPrompt.cancelAuthentication()

        // The enrollment dialog is cleared only when biometrics reports one as shown.
        if (biometrics.isEnrollmentDialogShown()) {
            biometrics.clearEnrollmentDialog()
        }

        resetUIState()

        view?.visibility = View.GONE
    }

    private fun resetUIState() {
        // Returns the bar to a horizontal layout, hides every action button and sets the status to
        // a single space. The error callbacks later switch the bar to vertical and reveal buttons
        // per error kind.
        binding.biometricButtonBar.orientation = LinearLayout.HORIZONTAL
        binding.biometricRetryButton.visibility = View.GONE
        binding.biometricPasscodeButton.visibility = View.GONE
        binding.biometricSettingsButton.visibility = View.GONE
        binding.biometricLogoutButton.visibility = View.GONE
        binding.biometricBrowserButton.visibility = View.GONE

        binding.biometricStatus.text = " "

        attempts = 0

        updateTitleText()
    }

    private fun useFallback() {
        // Only ERROR_HW_NOT_PRESENT takes the keyguard activity path. Success and soft failures
        // reset the code to 0, so they use the prompt-based fallback.
        if (lastAuthenticationError == BiometricPrompt.ERROR_HW_NOT_PRESENT) {
            authenticationFallbackLegacy()
        } else {
            authenticationFallback()
        }
    }

    /**
     * Prompts device pass code; on SDK 30 and above only the device credential is allowed,
     * below that weak biometrics are allowed as well.
     */
    private fun authenticationFallback() {
        // PromptInfo.Builder.build rejects DEVICE_CREDENTIAL alone below API 30 by throwing, so
        // the weak biometric is added on those versions.
        val fallbackAllowedAuthenticators = if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
            DEVICE_CREDENTIAL
        } else {
            BIOMETRIC_WEAK or DEVICE_CREDENTIAL
        }

        // Build prompt
        var fallbackPromptInfo: BiometricPrompt.PromptInfo
        // Any Throwable from the builder is logged, and the method returns without prompting,
        // leaving the lock and its current buttons as they are.
        try {
            fallbackPromptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.confirm_passcode_title))
                .setDescription(getString(R.string.use_passcode))
                .setAllowedAuthenticators(fallbackAllowedAuthenticators)
                .build()
        } catch (exception: Throwable) {
            logger.e("Failed to build BiometricPrompt for pass code authentication. ", exception)
            return
        }

        // Show prompt
        val fallbackAuthError = BiometricManager.from(requireActivity())
            .canAuthenticate(fallbackAllowedAuthenticators)

        // The status is checked for the same authenticators the prompt uses. On success the shared
        // biometricPrompt is reused, so the outcome reaches the same callback. With nothing
        // enrolled, the enrollment dialog opens unless one is already shown. Any other status is
        // only logged.
        when (fallbackAuthError) {
            BIOMETRIC_SUCCESS -> biometricPrompt.authenticate(fallbackPromptInfo)
            BIOMETRIC_ERROR_NONE_ENROLLED -> {
                if (!biometrics.isEnrollmentDialogShown()) {
                    biometrics.getEnrollmentDialog(requireActivity()).show()
                }
            }
            else -> {
                logger.e("Unable to authenticate device pass code. ErrorCode: $fallbackAuthError")
            }
        }
    }

    /**
     * Confirms the device credential through the keyguard's confirm-credential activity; shows the
     * enrollment dialog when that activity can't be started.
     */
    private fun authenticationFallbackLegacy() {
        // The marker is recorded in a coroutine, so it does not hold up starting the credential
        // activity.
        launch {
            mark(GlobalMarker.BiometricsUsedLegacyFallback)
        }

        val manager = requireActivity().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // Null title and description leave the keyguard's own default text.
        val intent = manager.createConfirmDeviceCredentialIntent(null, null)

        // Any exception while starting the activity falls back to the enrollment dialog, which
        // opens only if none is shown already.
        try {
            startActivityForResult(intent, OS_PASSCODE_REQUEST_CODE)
        } catch (e: Exception) {
            if (!biometrics.isEnrollmentDialogShown()) {
                biometrics.getEnrollmentDialog(requireActivity()).show()
            }
        }
    }

    /**
     * Prompts device biometric authentication, if available on device; Fall-back generic device passcode
     */
    private fun showBiometricDialog() {
        var biometricPromptInfo: BiometricPrompt.PromptInfo

        // Only the dialog title depends on this check. The prompt still allows
        // allowedAuthenticators, so a device without a usable biometric is asked for its
        // credential under the passcode title.
        val canAuthenticate = BiometricManager.from(requireActivity()).canAuthenticate(BIOMETRIC_WEAK)

        val dialogTitleStringResourceId = if (canAuthenticate == BIOMETRIC_SUCCESS) {
            R.string.confirm_biometrics_title
        } else {
            R.string.confirm_passcode_title
        }

        // Build failures are logged, and the method returns without showing a prompt or changing
        // any button.
        try {
            biometricPromptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(dialogTitleStringResourceId))
                .setAllowedAuthenticators(allowedAuthenticators)
                .setConfirmationRequired(false) // After successful biometric authentication, reduces the number of times users have to perform an action
                .build()
        } catch (exception: Throwable) {
            logger.e("Failed to build BiometricPrompt for biometric authentication. ", exception)
            return
        }

        biometricPrompt.authenticate(biometricPromptInfo)
    }

    /**
     * RESULT_OK unlocks. Any other code, such as a cancelled confirm screen, is only logged and
     * the lock stays shown.
     */
    fun handleDeviceCredentialsRequest(resultCode: Int) {
        if (resultCode == RESULT_OK) {
            unlock()
        } else {
            logger.i("Failed to unlock app. Code:$resultCode")
        }
    }

    /**
     * requireActivity throws IllegalStateException when the fragment is detached, so this must run
     * while the fragment is attached.
     */
    private fun unlock() {
        logger.i("Unlocking biometrics")
        val activity = requireActivity()

        // Unlocking only takes effect in a CommunitiesWebviewActivity; under any other host this
        // method only logs.
        if(activity is CommunitiesWebviewActivity) {
            biometrics.unlock(activity)
        }
    }

    internal fun getAuthenticationCallback(): BiometricPrompt.AuthenticationCallback {
        return object : BiometricPrompt.AuthenticationCallback() {
            /**
             * Every error logs, stores its code, shows the library's message in biometricStatus
             * and shows Retry. The branches below then adjust the buttons per error kind.
             */
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                logger.i("Biometric authentication error: $errString")
                lastAuthenticationError = errorCode
                preventAuthOnRestart = true
                binding.biometricStatus.text = errString
                binding.biometricRetryButton.visibility = View.VISIBLE

                val type: String
                // The label is used only by recordError, and branches share labels, so
                // ERROR_HW_NOT_PRESENT reports as ERROR_HW_UNAVAILABLE and ERROR_USER_CANCELED
                // reports as ERROR_LOCKOUT.
                when (errorCode) {
                    // Without usable hardware, Retry is hidden and the passcode button is shown.
                    // Through useFallback, ERROR_HW_NOT_PRESENT leads to the keyguard activity,
                    // while ERROR_HW_UNAVAILABLE leads to the credential prompt.
                    BiometricPrompt.ERROR_HW_UNAVAILABLE, BiometricPrompt.ERROR_HW_NOT_PRESENT -> {
                        type = "ERROR_HW_UNAVAILABLE"
                        binding.biometricButtonBar.orientation = LinearLayout.VERTICAL
                        binding.biometricRetryButton.visibility = View.GONE
                        binding.biometricSettingsButton.visibility = View.GONE
                        binding.biometricPasscodeButton.visibility = View.VISIBLE
                        binding.biometricBrowserButton.visibility = View.VISIBLE
                        binding.biometricLogoutButton.visibility = View.VISIBLE
                    }
                    // Lockout or cancel keeps Retry visible and adds passcode, browser and logout
                    // buttons, stacked vertically.
                    BiometricPrompt.ERROR_LOCKOUT, BiometricPrompt.ERROR_USER_CANCELED -> {
                        type = "ERROR_LOCKOUT"
                        binding.biometricButtonBar.orientation = LinearLayout.VERTICAL
                        binding.biometricLogoutButton.visibility = View.VISIBLE
                        binding.biometricBrowserButton.visibility = View.VISIBLE
                        binding.biometricPasscodeButton.visibility = View.VISIBLE
                    }
                    BiometricPrompt.ERROR_NO_BIOMETRICS -> {
                        type = "ERROR_NO_BIOMETRICS"
                        binding.biometricButtonBar.orientation = LinearLayout.VERTICAL
                        binding.biometricRetryButton.visibility = View.GONE
                        binding.biometricSettingsButton.visibility = View.VISIBLE
                        binding.biometricPasscodeButton.visibility = View.VISIBLE
                        binding.biometricBrowserButton.visibility = View.VISIBLE
                        binding.biometricLogoutButton.visibility = View.VISIBLE
                    }

                    // With no device credential set, the passcode button is hidden and settings is
                    // shown; the bar keeps its current orientation.
                    BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> {
                        type = "ERROR_NO_DEVICE_CREDENTIAL"
                        binding.biometricRetryButton.visibility = View.GONE
                        binding.biometricSettingsButton.visibility = View.VISIBLE
                        binding.biometricPasscodeButton.visibility = View.GONE
                        binding.biometricBrowserButton.visibility = View.VISIBLE
                        binding.biometricLogoutButton.visibility = View.VISIBLE
                    }
                    else -> {
                        type = "unknown"
                        binding.biometricLogoutButton.visibility = View.VISIBLE
                        binding.biometricPasscodeButton.visibility = View.VISIBLE
                    }
                }

                // Errors and rejected matches share this counter. Example: three rejected
                // fingerprints through onAuthenticationFailed bring it to 3, then a cancel here
                // makes it 4, and recordError runs with ERROR_LOCKOUT.
                attempts++

                if (attempts >= 4) {
                    binding.biometricButtonBar.orientation = LinearLayout.VERTICAL
                    binding.biometricLogoutButton.visibility = View.VISIBLE
                    binding.biometricBrowserButton.visibility = View.VISIBLE
                    binding.biometricPasscodeButton.visibility = View.VISIBLE
                    binding.biometricSettingsButton.visibility = View.VISIBLE

                    launch {
                        recordError(this@BiometricLockFragment, type)
                    }
                }
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // Clearing the stored error first means a later passcode tap takes the
                // prompt-based path.
                lastAuthenticationError = 0
                attempts = 0
                unlock()

                // Reporting is launched after unlock has already run, so it does not delay the
                // unlock.
                launch {
                    recordSuccess(this@BiometricLockFragment, result)
                }
            }

            /**
             * A rejected match leaves the prompt open. The stored code is cleared, so useFallback
             * goes to the credential prompt, and the logout and passcode buttons appear at once.
             */
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                lastAuthenticationError = 0
                binding.biometricLogoutButton.visibility = View.VISIBLE
                binding.biometricPasscodeButton.visibility = View.VISIBLE

                attempts++

                if (attempts >= 4) {
                    binding.biometricButtonBar.orientation = LinearLayout.VERTICAL
                    binding.biometricLogoutButton.visibility = View.VISIBLE
                    binding.biometricBrowserButton.visibility = View.VISIBLE
                    binding.biometricPasscodeButton.visibility = View.VISIBLE

                    launch {
                        lockoutAfterFailures(this@BiometricLockFragment)
                    }
                }
            }
        }
    }

    /**
     * Maps BiometricPrompt result types to labels. Any other value, including
     * AUTHENTICATION_RESULT_TYPE_UNKNOWN, becomes unknown.
     */
    internal fun convertBiometricType(type: Int) : String {
        return when(type) {
            BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC -> "biometric"
            BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL -> "credential"
            else -> "unknown"
        }
    }
}
