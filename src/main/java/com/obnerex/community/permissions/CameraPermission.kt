package com.obnerex.community.permissions

import android.Manifest
import android.content.Context
import com.obnerex.community.R
import com.obnerex.community.managers.CAMERA_PERMISSION_REQUEST
import com.obnerex.community.navigation.NavigationPosition
import com.obnerex.community.prominentdisclosures.DisclosureInfo
import com.obnerex.community.prominentdisclosures.DisclosureInfoImpl
import com.obnerex.community.prominentdisclosures.DisclosureSource
import com.salesforce.obnerex.facade.api.UserPermissionCompat
import java.util.EnumSet

/**
 * Implementation of [BaseStandardPermission]. Wraps the CAMERA permission that the file chooser asks
 * for; its code is the one the chooser and the login activity expect. [navigationPosition] is null
 * where there are no tabs (the login activity).
 */
class CameraPermission(
    @Suppress("unused") private val navigationPosition: NavigationPosition?
) : BaseStandardPermission() {

    override fun name(): List<String> = listOf(Manifest.permission.CAMERA)

    override fun code(): Int = CAMERA_PERMISSION_REQUEST

    override val displayName: Int = R.string.camera_permission

    override fun facadeType(): UserPermissionCompat? = null

    override fun buildDisclosureInfo(context: Context): List<DisclosureInfo> = listOf(
        DisclosureInfoImpl(
            this,
            EnumSet.of(DisclosureSource.NIMBUS),
            R.string.pd_camera_header,
            listOf(context.getString(R.string.pd_camera_usage)),
            R.drawable.baseline_permission_64
        )
    )

    override fun onShouldShowRequestPermissionRationale() {
        // do nothing: the chooser opens without the camera
    }
}
