package com.obnerex.community.nativenav

import com.obnerex.community.navigation.IconPayload

/**
 * A native tab as the site's menu last described it.
 */
data class Tab(
    val name: String,
    val url: String,
    val iconPayload: IconPayload?
)

interface NativeNav {
    val tabs: List<Tab>
}

interface MutableNativeNav : NativeNav {
    fun updateTabs(tabs: List<Tab>)
}

/**
 * True when [after] differs from the stored tabs in count, order, name, URL or icon.
 */
fun haveTabsChanged(prior: NativeNav, after: List<Tab>): Boolean = prior.tabs != after
