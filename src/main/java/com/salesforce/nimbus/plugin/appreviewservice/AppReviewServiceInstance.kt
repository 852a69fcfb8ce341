package com.salesforce.nimbus.plugin.appreviewservice

/**
 * Holds the callback of the pending requestAppReview and answers it once, when the review flow
 * completes or fails.
 */
object AppReviewServiceInstance {
    private var requestAppReviewCallback: ((AppReviewServiceFailure?) -> Unit)? = null

    @Synchronized
    fun setRequestAppReviewCallback(callback: (AppReviewServiceFailure?) -> Unit) {
        requestAppReviewCallback = callback
    }

    fun failedAppReview(failure: AppReviewServiceFailure) = answer(failure)

    fun completedAppReview() = answer(null)

    private fun answer(failure: AppReviewServiceFailure?) {
        val callback = synchronized(this) { requestAppReviewCallback.also { requestAppReviewCallback = null } }
        callback?.invoke(failure)
    }
}
