package com.obnerex.community.permissions

import androidx.fragment.app.FragmentActivity
import com.obnerex.community.app.GlobalServices

/**
 * The permissions asked once a user is logged in, one after another: each flow (disclosure, system
 * prompt, answer) ends before the next starts. A second call while a round runs is ignored.
 */
class AfterLoginPermissionRequests(vararg permissions: Permission) {

    private val permissions: List<Permission> = permissions.toList()

    private var isRequesting = false

    fun requestLoginPermissions(activity: FragmentActivity) {
        if (isRequesting) {
            return
        }
        isRequesting = true
        requestFrom(0, activity)
    }

    private fun requestFrom(index: Int, activity: FragmentActivity) {
        val permission = permissions.getOrNull(index)
        if (permission == null || activity.isFinishing) {
            isRequesting = false
            return
        }
        if (permission is NoOpPermission) {
            requestFrom(index + 1, activity)
            return
        }
        permission.grant(activity, GlobalServices.prominentDisclosureManager) {
            requestFrom(index + 1, activity)
        }
    }
}
