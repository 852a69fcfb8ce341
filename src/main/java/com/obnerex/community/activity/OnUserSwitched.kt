package com.obnerex.community.activity

import androidx.annotation.MainThread
import com.obnerex.community.app.GlobalServices

/**
 * Refreshes the user state and navigation when the user is switched to a new one
 */
@MainThread
internal suspend fun CommunitiesWebviewActivity.onUserSwitched() {
    // Refreshed first, so the steps below act on the switched-to user.
    GlobalServices.userManager.refresh()

    // Set on the intent before navigation handles the switch.
    intent.putExtra("come.salesforce.REQUEST_POST_NOTIFICATION", true)

    nativeNavigationManager.onUserSwitched(this)
    GlobalServices.marketingCloudManager.updateContactKey()

    GlobalServices.uriMemoryManager.forget()
}
