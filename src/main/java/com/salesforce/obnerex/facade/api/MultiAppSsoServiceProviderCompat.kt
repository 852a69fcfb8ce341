package com.salesforce.obnerex.facade.api

import java.io.Serializable

/**
 * An app that signs in through this one.
 */
data class MultiAppSsoServiceProviderCompat(
    val packageName: String,
    val name: String
) : Serializable
