package com.obnerex.community.navigation

/**
 * The page's loading signals, as the JS bridge receives them.
 */
interface UrlLoaderCallback {
    /**
     * Clears the signals before a new page load.
     */
    suspend fun reset()

    /**
     * Suspends until the page bootstraps; gives its native navigation JSON.
     */
    suspend fun awaitBootstrapped(): String?

    suspend fun awaitVisuallyReady()

    suspend fun awaitJSReady()
}
