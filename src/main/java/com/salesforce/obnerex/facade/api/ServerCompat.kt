package com.salesforce.obnerex.facade.api

import java.io.Serializable

/**
 * A community server. [hasSlashS] tells that [url] ends in the site's "/s/" path; [isLwr] that the
 * site is built with Lightning Web Runtime rather than Aura.
 */
data class ServerCompat(
    val url: String,
    val hasSlashS: Boolean,
    val isLwr: Boolean,
    val isSandbox: Boolean
) : Serializable
