package com.obnerex.community.service

import com.obnerex.community.nativenav.MutableNativeNav
import com.obnerex.community.nativenav.Tab

interface NativeNavService {
    val mutableNativeNav: MutableNativeNav
}

/**
 * Keeps the last native tabs in memory for the app's lifetime.
 */
object PlayPubNativeNavService : NativeNavService {
    override val mutableNativeNav: MutableNativeNav = object : MutableNativeNav {
        @Volatile
        override var tabs: List<Tab> = emptyList()

        override fun updateTabs(tabs: List<Tab>) {
            this.tabs = tabs
        }
    }
}
