package com.salesforce.obnerex.facade.api

import java.io.Serializable

/**
 * One Marketing Cloud app that sends push messages, and geofence messages when [locationEnabled].
 */
data class MarketingCloudPushCompat(
    val appId: String,
    val accessToken: String,
    val senderId: String,
    val serverUrl: String,
    val mid: String,
    val locationEnabled: Boolean
) : Serializable
