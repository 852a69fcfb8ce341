package com.obnerex.community.faultcheck

import com.obnerex.community.service.AppServices

/**
 * Remembers the native navigation JSON the page sent at bootstrap, for the site that sent it, so
 * later loads of that site need not wait for the page to send it again.
 */
class NavigationMemoryManager(
    private val currentSite: () -> String? = { AppServices.sites.active.value?.url }
) {
    private class Memory(val site: String?, val nativeNavJson: String)

    @Volatile
    private var memory: Memory? = null

    fun get(): NavigationMemoryResult =
        memory?.takeIf { it.site == currentSite() }
            ?.let { NavigationMemoryResult.Remembered(it.nativeNavJson) }
            ?: NavigationMemoryResult.ShouldRemember

    /**
     * A null JSON leaves the memory as it is.
     */
    fun remember(nativeNavJson: String?) {
        nativeNavJson ?: return
        memory = Memory(currentSite(), nativeNavJson)
    }

    fun forget() {
        memory = null
    }
}
