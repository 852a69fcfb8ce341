/*
 * Turns POST_NOTIFICATIONS permission outcomes into MainViewModel UI calls and log lines. Each
 * callback runs the base-class handling first, then reports its outcome to the view model. A
 * PostNotificationConnectedAppSetting instance both supplies the disclosure info and decides
 * whether a denial is shown to the user.
 */
package com.obnerex.community.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.R
import com.obnerex.community.activity.model.MainViewModel
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.prominentdisclosures.DisclosureInfo
import com.salesforce.obnerex.facade.api.UserPermissionCompat

/**
 * Implementation of [BaseStandardPermission]. Wraps the POST_NOTIFICATIONS permission.
 */
class PostNotificationsPermission(
    private val viewModel: MainViewModel
) : BaseStandardPermission() {

    private val connectedSetting = PostNotificationConnectedAppSetting()

    override fun name(): List<String> = listOf(Manifest.permission.POST_NOTIFICATIONS)

    override fun onAllPermissionsGranted(isDialog: Boolean) {
        super.onAllPermissionsGranted(isDialog)

        // A true isDialog gets the freshly-granted UI; false is logged and reported as an
        // already-existing grant.
        if (isDialog) {
            GlobalServices.logger.i("${Manifest.permission.POST_NOTIFICATIONS} granted. Push notifications should be visible.")
            viewModel.showPostNotificationsGrantedUi()
        } else {
            viewModel.alreadyGrantedPostNotifications()
            GlobalServices.logger.i("${Manifest.permission.POST_NOTIFICATIONS} is already granted.")
        }

        // This runs in both branches, so push is enabled whether the grant is new or pre-existing.
        viewModel.enableMarketingCloudPush()
    }

    override fun onShouldShowRequestPermissionRationale() {
        GlobalServices.logger.i("Rationale for ${Manifest.permission.POST_NOTIFICATIONS} should be shown.")
        viewModel.showPostNotificationsRationale()
    }

    override fun onPermissionDenied(isDialog: Boolean, activity: Activity) {
        // When the connected setting disables post notifications, the base denial handling and the
        // denied UI are both skipped and only a log line is written.
        if (!connectedSetting.postNotificationDisabled()) {
            super.onPermissionDenied(isDialog, activity)
            GlobalServices.logger.i("${Manifest.permission.POST_NOTIFICATIONS} denied. Push notifications will not be visible. The user will need to manually enable notifications in app info.")
            viewModel.showPostNotificationsDeniedUi()
        } else {
            GlobalServices.logger.i("Post notifications are disabled through connected settings")
        }
    }

    override fun skipPermission(activity: FragmentActivity) {
        super.skipPermission(activity)
        // Skipping shows the same denied UI as a real denial, but without the connected-setting
        // check.
        viewModel.showPostNotificationsDeniedUi()
    }

    /**
     * Passes this permission so the returned disclosures refer to it.
     */
    override fun buildDisclosureInfo(context: Context): List<DisclosureInfo> = connectedSetting.getDisclosureInfo(context, this)

    override fun facadeType(): UserPermissionCompat? = null

    override val displayName = R.string.push_notification_permission

    override fun code(): Int = 50000
}
