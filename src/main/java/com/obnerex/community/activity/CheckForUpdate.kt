package com.obnerex.community.activity

import androidx.annotation.MainThread

/**
 * Asynchronously checks for an update
 */
@MainThread
internal suspend fun CommunitiesWebviewActivity.checkForUpdate() =
    appVersionUpdateManager.await().checkForUpdate(this)
