package com.salesforce.nimbus.plugin.appreviewservice

import android.app.Activity
import com.google.android.play.core.review.ReviewManager

/**
 * Starts the in-app review flow; the outcome goes to [AppReviewServiceInstance].
 */
interface AppReviewLauncher {
    fun requestPrompt(activity: Activity, onComplete: () -> Unit)
}

/**
 * Asks [reviewManager] for a review flow and launches it. Play does not tell whether the dialog was
 * shown, so a launched flow counts as completed.
 */
class AppReviewLauncherImpl(private val reviewManager: ReviewManager) : AppReviewLauncher {

    override fun requestPrompt(activity: Activity, onComplete: () -> Unit) {
        reviewManager.requestReviewFlow().addOnCompleteListener { request ->
            if (!request.isSuccessful) {
                AppReviewServiceInstance.failedAppReview(
                    AppReviewServiceFailure("REQUEST_REVIEW_FLOW_FAILED", request.exception?.message ?: "Requesting the review flow failed")
                )
                onComplete()
                return@addOnCompleteListener
            }
            reviewManager.launchReviewFlow(activity, request.result).addOnCompleteListener { launch ->
                if (launch.isSuccessful) {
                    AppReviewServiceInstance.completedAppReview()
                } else {
                    AppReviewServiceInstance.failedAppReview(
                        AppReviewServiceFailure("LAUNCH_REVIEW_FLOW_FAILED", launch.exception?.message ?: "Launching the review flow failed")
                    )
                }
                onComplete()
            }
        }
    }
}
