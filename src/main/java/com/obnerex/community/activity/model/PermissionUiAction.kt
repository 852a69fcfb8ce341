package com.obnerex.community.activity.model

/**
 * The UI step for the post-notifications permission.
 */
enum class PermissionUiAction {
    RequestPermission,
    ShowRationale,
    ShowGranted,
    ShowDenied,
    AlreadyGranted
}
