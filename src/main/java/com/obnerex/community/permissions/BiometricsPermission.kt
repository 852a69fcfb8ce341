package com.obnerex.community.permissions

import android.Manifest
import android.content.Context
import com.obnerex.community.R
import com.obnerex.community.prominentdisclosures.DisclosureInfo
import com.obnerex.community.service.AppServices
import com.salesforce.obnerex.facade.api.UserPermissionCompat
import com.salesforce.obnerex.facade.api.UserPermissionTypeCompat

/**
 * Implementation of [BaseStandardPermission]. Wraps USE_BIOMETRIC, an install-time permission, so it
 * is always held and shows no disclosure. Its facade entry is the one that turns the biometric lock
 * on.
 */
class BiometricsPermission : BaseStandardPermission() {

    override fun name(): List<String> = listOf(Manifest.permission.USE_BIOMETRIC)

    override fun code(): Int = 40005

    override val displayName: Int = R.string.biometrics_permission

    override fun facadeType(): UserPermissionCompat? =
        AppServices.facade.userPermissions.firstOrNull { it.type == UserPermissionTypeCompat.BIOMETRICS }

    override fun buildDisclosureInfo(context: Context): List<DisclosureInfo> = emptyList()

    override fun onShouldShowRequestPermissionRationale() {
        // do nothing
    }
}
