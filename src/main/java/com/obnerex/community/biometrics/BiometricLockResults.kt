package com.obnerex.community.biometrics

import android.content.Intent
import android.net.Uri
import androidx.biometric.BiometricPrompt
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.service.AppServices

/**
 * Opens the community in the browser, where it needs no app lock; the app stays locked.
 */
suspend fun browserFallback(fragment: BiometricLockFragment) {
    val url = AppServices.sites.active.value?.url
    if (url == null) {
        GlobalServices.logger.w("No active site to open in the browser")
        return
    }
    GlobalServices.logger.i("Opening the community in the browser from the biometric lock")
    try {
        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        GlobalServices.logger.e("No browser could open $url", e)
    }
}

suspend fun recordError(fragment: BiometricLockFragment, type: String) {
    GlobalServices.logger.e("Biometric unlock failed after ${fragment.attempts} attempts: $type")
}

suspend fun recordSuccess(fragment: BiometricLockFragment, result: BiometricPrompt.AuthenticationResult) {
    GlobalServices.logger.i("Biometric unlock succeeded with ${fragment.convertBiometricType(result.authenticationType)}")
}

/**
 * Called on each failed read from the fourth on, while the prompt stays open.
 */
suspend fun lockoutAfterFailures(fragment: BiometricLockFragment) {
    GlobalServices.logger.w("Biometric unlock has failed ${fragment.attempts} reads; all fallbacks are shown")
}
