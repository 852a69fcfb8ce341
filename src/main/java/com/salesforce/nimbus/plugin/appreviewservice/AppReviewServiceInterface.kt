package com.salesforce.nimbus.plugin.appreviewservice

/**
 * What the page may call on the app review plugin.
 */
interface AppReviewServiceInterface {
    /**
     * Asks Play for the in-app review flow; [callback] gets null once the flow has run, or the
     * reason it did not.
     */
    fun requestAppReview(options: AppReviewServiceOptions?, callback: (AppReviewServiceFailure?) -> Unit)
}
