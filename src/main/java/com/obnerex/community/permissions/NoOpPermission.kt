package com.obnerex.community.permissions

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.prominentdisclosures.DisclosureInfo
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManager
import com.salesforce.obnerex.facade.api.UserPermissionCompat

/**
 * Non-functioning implementation of [Permission]. Simply implements the required methods but does not perform any
 * permissions functionality. Used for enabling/disabling certain permissions based on other logic elsewhere.
 */
class NoOpPermission : Permission {
    /**
     * Returns one placeholder entry, whereas UnifiedLocationPermission returns an empty list when
     * it has no mode.
     */
    override fun name(): List<String> = listOf("NoOpPermission")

    override fun skipPermission(activity: FragmentActivity) {}

    override fun buildDisclosureInfo(context: Context): List<DisclosureInfo> = emptyList()

    override fun facadeType(): UserPermissionCompat? = null

    /**
     * -1 is not a resource id.
     */
    override val displayName: Int = -1

    /**
     * Differs from the codes used by the location (40000) and notification (50000) permissions.
     */
    override fun code(): Int = -56789

    override fun grant(
        ctx: FragmentActivity,
        prominentDisclosureManager: ProminentDisclosureManager,
        invokeOnFlowComplete: () -> Unit
    ) {
    }
}
