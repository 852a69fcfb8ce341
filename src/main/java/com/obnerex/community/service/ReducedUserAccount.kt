/*
 * Carries an account's auth token, community URL and extra OAuth values, and derives an https
 * origin from that URL.
 */
package com.obnerex.community.service

import java.net.URI

data class ReducedUserAccount(
        val authToken: String?,
        val communityUrl: String?,
        val additionalOauthValues: Map<String, String?>) {

    internal fun getHost(): String? {
        return try {
            URI.create(communityUrl).host?.let { "https://$it" }
        } catch (e: Throwable) {
            // A string URI.create rejects, including a null URL, is returned unchanged.
            communityUrl
        }
    }
}
