package com.salesforce.obnerex.facade.api

import java.io.Serializable

/**
 * A runtime permission with the rationale shown for it in one locale.
 */
data class UserPermissionCompat(
    val type: UserPermissionTypeCompat,
    val locale: String,
    val description: String
) : Serializable
