package com.obnerex.community.activity

import androidx.annotation.MainThread

/**
 * Waits until visually ready before requesting the Notification permission
 */
@MainThread
internal suspend fun CommunitiesWebviewActivity.requestPostNotificationsWhenVisible() {
    // Suspends until the first navigation position is visually ready, before prompting.
    navigationPosition.first().awaitVisuallyReady()

    requestPostNotifications()
}
