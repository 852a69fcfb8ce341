package com.salesforce.obnerex.facade.api

import java.io.Serializable

/**
 * The app's colors, as "#RRGGBB".
 */
data class BrandingCompat(
    val primaryColor: String,
    val backgroundColor: String
) : Serializable
