package com.salesforce.obnerex.facade.api

import java.io.Serializable

/**
 * URL patterns per destination: where a link that matches one of them is opened.
 * [allowListSubdomains] holds host patterns ("*.example.com" or an exact host) that stay in the app.
 */
data class UrlManagementCompat(
    val withinApp: List<String>,
    val external: List<String>,
    val externalBrowser: List<String>,
    val inAppBrowser: List<String>,
    val sharedCookie: List<String>,
    val allowListSubdomains: List<String>
) : Serializable
