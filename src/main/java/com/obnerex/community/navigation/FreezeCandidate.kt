package com.obnerex.community.navigation

import androidx.fragment.app.Fragment

/**
 * A fragment that becomes a tab, with the menu item whose URL it was made for (none for the IdP
 * tab).
 */
class FreezeCandidate(val navFragment: Fragment, urlMatch: MenuItem?) {
    val menuItem: MenuItem? = urlMatch
}

/**
 * The tab candidates in menu order, and the fragment that shows pages no tab holds.
 */
class FreezeCandidates(
    val panels: List<FreezeCandidate>,
    val overflow: CommunityWebViewFragment
) {
    val candidates: List<FreezeCandidate> get() = panels

    inline fun forEachIndexed(action: (Int, FreezeCandidate) -> Unit) = candidates.forEachIndexed(action)

    inline fun <R> map(transform: (FreezeCandidate) -> R): List<R> = candidates.map(transform)
}
