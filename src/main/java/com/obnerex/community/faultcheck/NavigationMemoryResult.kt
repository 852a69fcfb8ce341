package com.obnerex.community.faultcheck

/**
 * What the navigation memory holds for the active site.
 */
sealed class NavigationMemoryResult {
    class Remembered(val nativeNavJson: String) : NavigationMemoryResult()
    object ShouldRemember : NavigationMemoryResult()
}
