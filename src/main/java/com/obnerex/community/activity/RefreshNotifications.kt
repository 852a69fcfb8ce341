package com.obnerex.community.activity

import androidx.annotation.MainThread

/**
 * Asynchronously attempts to refresh notifications.
 */
@MainThread
internal suspend fun CommunitiesWebviewActivity.refreshNotifications() =
    nativeNavigationManager.refreshNotifications()
