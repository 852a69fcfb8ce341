package com.salesforce.obnerex.facade.api

import java.io.Serializable

/**
 * The App Center app that crash reports and feedback logs go to.
 */
data class AppCenterCompat(
    val appSecret: String,
    val owner: String,
    val name: String
) : Serializable
