package com.obnerex.community.permissions

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManager

/**
 * The standard request flow: a permission already held is reported granted at once; otherwise its
 * prominent disclosures are shown, and on continue the system is asked under [code]. The answer
 * comes back through [onRequestPermissionsResult]. The flow's callback runs after the hooks, so an
 * override that skips super still ends the flow.
 */
abstract class BaseStandardPermission : Permission {

    private var invokeOnFlowComplete: (() -> Unit)? = null

    override fun grant(
        ctx: FragmentActivity,
        prominentDisclosureManager: ProminentDisclosureManager,
        invokeOnFlowComplete: () -> Unit
    ) {
        this.invokeOnFlowComplete = invokeOnFlowComplete
        val names = name()
        if (names.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }) {
            onAllPermissionsGranted(false)
            completeFlow()
            return
        }

        prominentDisclosureManager.show(
            ctx,
            this,
            onSkip = {
                skipPermission(ctx)
                completeFlow()
            }
        ) {
            GlobalServices.logger.i("Requesting $names")
            ActivityCompat.requestPermissions(ctx, names.toTypedArray(), code())
        }
    }

    override fun onRequestPermissionsResult(activity: Activity, permissions: Array<out String>, grantResults: IntArray) {
        when {
            grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED } ->
                onAllPermissionsGranted(true)
            permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } ->
                onShouldShowRequestPermissionRationale()
            else -> onPermissionDenied(true, activity)
        }
        completeFlow()
    }

    open fun onAllPermissionsGranted(isDialog: Boolean) {
        GlobalServices.logger.i("${name()} granted")
    }

    open fun onPermissionDenied(isDialog: Boolean, activity: Activity) {
        GlobalServices.logger.i("${name()} denied")
    }

    abstract fun onShouldShowRequestPermissionRationale()

    override fun skipPermission(activity: FragmentActivity) {
        GlobalServices.logger.i("${name()} skipped at its disclosure")
    }

    private fun completeFlow() {
        val callback = invokeOnFlowComplete
        invokeOnFlowComplete = null
        callback?.invoke()
    }
}
