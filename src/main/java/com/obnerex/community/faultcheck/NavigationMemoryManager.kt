package com.obnerex.community.faultcheck

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.service.AppServices

/**
 * Remembers the native navigation JSON the page sent at bootstrap, for the site that sent it and
 * the user it was sent to (a guest's menu is not a member's), so later loads of that site for that
 * user need not wait for the page to send it again.
 */
class NavigationMemoryManager(
    private val currentSite: () -> String? = { AppServices.sites.active.value?.url },
    private val currentUserId: () -> String? = { GlobalServices.userManager.user.userId }
) {
    private class Memory(val site: String?, val userId: String?, val nativeNavJson: String)

    @Volatile
    private var memory: Memory? = null

    fun get(): NavigationMemoryResult =
        memory?.takeIf { it.site == currentSite() && it.userId == currentUserId() }
            ?.let { NavigationMemoryResult.Remembered(it.nativeNavJson) }
            ?: NavigationMemoryResult.ShouldRemember

    /**
     * A null JSON leaves the memory as it is.
     */
    fun remember(nativeNavJson: String?) {
        nativeNavJson ?: return
        memory = Memory(currentSite(), currentUserId(), nativeNavJson)
    }

    fun forget() {
        memory = null
    }
}
