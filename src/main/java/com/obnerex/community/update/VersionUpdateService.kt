package com.obnerex.community.update

import com.google.android.play.core.appupdate.AppUpdateManager

/**
 * Serves the Play app-update client.
 */
interface VersionUpdateService {
    val appUpdateManager: AppUpdateManager
}
