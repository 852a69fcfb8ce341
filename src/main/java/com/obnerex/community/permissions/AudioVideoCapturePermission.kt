/*
 * Asks for the camera and the microphone together under one request code, with a single disclosure
 * that names only the app as source. No configuration entry stands behind it.
 */
package com.obnerex.community.permissions

import android.Manifest
import android.content.Context
import com.obnerex.community.R
import com.obnerex.community.prominentdisclosures.DisclosureInfo
import com.obnerex.community.prominentdisclosures.DisclosureInfoImpl
import com.obnerex.community.prominentdisclosures.DisclosureSource
import com.salesforce.obnerex.facade.api.UserPermissionCompat
import java.util.EnumSet

/**
 * Implementation of [BaseStandardPermission]. Wraps the camera and microphone that a page's media
 * capture needs.
 */
class AudioVideoCapturePermission : BaseStandardPermission() {

    /**
     * Both names go into one system request, and the base flow reports a grant only when every
     * entry in the result is granted.
     */
    override fun name(): List<String> = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    override fun code(): Int = 40004

    override val displayName: Int = R.string.audio_video_capture_permission

    /**
     * Null, because no configuration entry backs this permission.
     */
    override fun facadeType(): UserPermissionCompat? = null

    override fun buildDisclosureInfo(context: Context): List<DisclosureInfo> = listOf(
        DisclosureInfoImpl(
            this,
            EnumSet.of(DisclosureSource.NIMBUS),
            R.string.pd_audio_video_header,
            listOf(context.getString(R.string.pd_audio_video_usage)),
            R.drawable.baseline_permission_64
        )
    )

    override fun onShouldShowRequestPermissionRationale() {
        // do nothing
    }
}
