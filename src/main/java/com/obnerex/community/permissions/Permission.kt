package com.obnerex.community.permissions

import android.app.Activity
import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.prominentdisclosures.DisclosureInfo
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManager
import com.salesforce.obnerex.facade.api.UserPermissionCompat

/**
 * A runtime permission the app asks for: its Android names, the request code its result comes back
 * under, and the prominent disclosures shown before the system prompt.
 */
interface Permission {
    fun name(): List<String>

    fun code(): Int

    @get:StringRes
    val displayName: Int

    fun facadeType(): UserPermissionCompat?

    fun buildDisclosureInfo(context: Context): List<DisclosureInfo>

    /**
     * Shows the disclosures, then asks the system; [invokeOnFlowComplete] runs once the flow ends,
     * whatever the answer.
     */
    fun grant(
        ctx: FragmentActivity,
        prominentDisclosureManager: ProminentDisclosureManager,
        invokeOnFlowComplete: () -> Unit
    )

    /**
     * The user skipped the disclosure, so the system prompt is not shown.
     */
    fun skipPermission(activity: FragmentActivity)

    /**
     * The system's answer to the request made under [code].
     */
    fun onRequestPermissionsResult(activity: Activity, permissions: Array<out String>, grantResults: IntArray) {}
}
