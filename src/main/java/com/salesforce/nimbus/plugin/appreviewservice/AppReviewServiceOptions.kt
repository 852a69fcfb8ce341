package com.salesforce.nimbus.plugin.appreviewservice

import kotlinx.serialization.Serializable

/**
 * The page's options for requestAppReview.
 */
@Serializable
data class AppReviewServiceOptions(
    val ignoreIfAlreadyRequestedForCurrentVersion: Boolean = false
)
