package com.obnerex.community.service

import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.update.VersionUpdateService

/**
 * The Play store's app-update client, created on first use; a run may set another client (such as
 * the library's FakeAppUpdateManager) before that.
 */
object PlayPubVersionUpdateService : VersionUpdateService {
    private var manager: AppUpdateManager? = null

    override var appUpdateManager: AppUpdateManager
        get() = manager ?: AppUpdateManagerFactory.create(GlobalServices.application).also { manager = it }
        set(value) {
            manager = value
        }
}
