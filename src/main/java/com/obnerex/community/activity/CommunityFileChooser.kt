package com.obnerex.community.activity

import androidx.fragment.app.FragmentActivity
import com.obnerex.community.managers.CommunityFileChooserManager
import com.obnerex.community.permissions.CameraPermission
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManager

/**
 * The login activity's file chooser.
 */
class CommunityFileChooser(
    activity: FragmentActivity,
    appName: String,
    cameraPermission: CameraPermission,
    prominentDisclosureManager: ProminentDisclosureManager
) : CommunityFileChooserManager(activity, appName, cameraPermission, prominentDisclosureManager)
