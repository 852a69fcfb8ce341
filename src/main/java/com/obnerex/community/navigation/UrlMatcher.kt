package com.obnerex.community.navigation

import java.net.URI

/**
 * Finds the tab that shows a URL.
 */
class UrlMatcher(private val navFragmentManager: NavFragmentManager) {

    /**
     * The first tab whose location matches [uri]; otherwise the overflow tab, or 0 with a single
     * WebView.
     */
    fun indexOf(uri: URI): Int =
        navFragmentManager.mapIndexed { idx, fragment ->
            idx.takeIf { (fragment as? CommunityWebViewFragment)?.location?.let { isMatch(it, uri) } == true }
        }.firstOrNull { it != null }
            ?: when (val experience = if (navFragmentManager.isExperienceInitialized) navFragmentManager.experience else Experience.SingleContext) {
                is Experience.OverflowSupported -> experience.overflowIdx
                Experience.SingleContext -> 0
            }

    /**
     * Same scheme, host, port and path; a trailing slash, the query and the fragment are ignored.
     */
    fun isMatch(a: URI, b: URI): Boolean =
        a.scheme.equals(b.scheme, ignoreCase = true) &&
            a.host.equals(b.host, ignoreCase = true) &&
            a.port == b.port &&
            a.path.orEmpty().trimEnd('/') == b.path.orEmpty().trimEnd('/')
}
