package com.salesforce.nimbus.plugin.appreviewservice

import kotlinx.serialization.Serializable

/**
 * Why requestAppReview failed: a [code] such as SERVICE_NOT_ENABLED and a [message]. The page gets
 * both as JSON.
 */
@Serializable
class AppReviewServiceFailure(val code: String, override val message: String) : Throwable(message)
