package com.obnerex.community.feedback

import kotlinx.serialization.Serializable

/**
 * The log ingestion endpoint's answer, e.g. {"status":"Success"}.
 */
@Serializable
data class AppCenterResponse(val status: String)
