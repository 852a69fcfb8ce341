package com.salesforce.obnerex.facade.api

import java.io.Serializable

/**
 * The app this one signs in through.
 */
data class MultiAppSsoIdentityProviderCompat(
    val packageName: String,
    val name: String
) : Serializable
