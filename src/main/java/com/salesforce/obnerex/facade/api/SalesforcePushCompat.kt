package com.salesforce.obnerex.facade.api

import java.io.Serializable

/**
 * Salesforce push notifications, sent through the FCM sender [senderId].
 */
data class SalesforcePushCompat(
    val enabled: Boolean,
    val senderId: String
) : Serializable
