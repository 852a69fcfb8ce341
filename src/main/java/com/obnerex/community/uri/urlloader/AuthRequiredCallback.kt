package com.obnerex.community.uri.urlloader

/**
 * Tells the URL loader when the page being loaded needs a logged-in user.
 */
interface AuthRequiredCallback {
    /**
     * Suspends until the URLs seen so far show that auth is required.
     */
    suspend fun awaitIsAuthRequired(): Boolean
}
