/*
 * Stores the frozen tab fragments and the selected index; each freeze replaces the list and sets
 * its layout.
 */
package com.obnerex.community.navigation

import androidx.fragment.app.Fragment

/**
 * Holds the tab fragments once UiLoader has frozen them, and the selected index.
 */
class NavFragmentManager {

    internal var currentIdx: Int = 0

    internal lateinit var experience: Experience

    /**
     * False until either freeze has run.
     */
    internal val isExperienceInitialized: Boolean get() = ::experience.isInitialized

    @Volatile
    var fragments: List<Fragment> = emptyList()
        private set

    fun freeze(first: CommunityWebViewFragment) {
        fragments = listOf(first)
        experience = Experience.SingleContext
    }

    fun freeze(tabs: List<Fragment>, overflow: CommunityWebViewFragment) {
        fragments = tabs + overflow
        // The overflow index equals the tab count: three tabs put it at 3.
        experience = Experience.OverflowSupported(overflowIdx = tabs.size)
    }

    /**
     * Null when currentIdx is out of range or that slot is not a CommunityWebViewFragment.
     */
    fun current(): CommunityWebViewFragment? = fragments.getOrNull(currentIdx) as? CommunityWebViewFragment

    fun count(): Int = fragments.size

    inline fun <R> mapIndexed(transform: (Int, Fragment) -> R): List<R> = fragments.mapIndexed(transform)

    inline fun forEachIndexed(action: (Int, Fragment) -> Unit) = fragments.forEachIndexed(action)
}
