package com.salesforce.obnerex.facade.api

import java.io.Serializable

/**
 * The OAuth client the sign-in uses.
 */
data class ConnectedAppCompat(
    val consumerKey: String,
    val callbackUrl: String,
    val scopes: List<String>,
    val enableNativeBrowserAuthentication: Boolean
) : Serializable
