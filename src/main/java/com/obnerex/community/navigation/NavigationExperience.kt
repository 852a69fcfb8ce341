package com.obnerex.community.navigation

/**
 * How the tabs are laid out: one WebView, or tabs followed by an overflow WebView at [overflowIdx].
 */
sealed class Experience {
    object SingleContext : Experience()
    data class OverflowSupported(val overflowIdx: Int) : Experience()
}

enum class BackMode {
    BackShowsNavigation,
    BackExits
}

/** Shows only the fragment at [showIdx]. */
internal fun singleContextPredicate(showIdx: Int): (Int) -> Boolean = { it == showIdx }

/** Shows only the tab at [showIdx]; the overflow fragment stays hidden. */
internal fun overflowIndexPredicate(showIdx: Int): (Int) -> Boolean = { it == showIdx }

/** Shows only the overflow fragment. */
internal fun experiencePredicate(experience: Experience.OverflowSupported): (Int) -> Boolean = { it == experience.overflowIdx }
