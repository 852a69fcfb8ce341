package com.obnerex.community.activity

import androidx.annotation.MainThread

/**
 * Asynchronously updates the app
 */
@MainThread
internal suspend fun CommunitiesWebviewActivity.requestAppUpdate() =
    appVersionUpdateManager.await().requestUpdate(this)
