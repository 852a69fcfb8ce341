// Stand-in for the sign-in SDK's OAuth2 helpers, written from this app's calls: the token response
// that the OAuth callback URL carries.
package com.salesforce.androidsdk.auth

import android.net.Uri

object OAuth2 {

    /**
     * The values of the OAuth callback URL's fragment (access_token, instance_url, id,
     * community_url, ...). Of the other values only [additionalOauthKeys] are kept.
     */
    class TokenEndpointResponse(params: Map<String, String>, additionalOauthKeys: List<String>) {
        val authToken: String? = params["access_token"]
        val instanceUrl: String? = params["instance_url"]
        val idUrl: String? = params["id"]
        val communityUrl: String? = params["community_url"]

        // The identity URL ends in /id/<org id>/<user id>.
        val orgId: String? = idUrl?.let { Uri.parse(it).pathSegments }?.let { it.getOrNull(it.size - 2) }
        val userId: String? = idUrl?.let { Uri.parse(it).lastPathSegment }
        val username: String? = params["username"] ?: userId
        val additionalOauthValues: Map<String, String> = params.filterKeys { it in additionalOauthKeys }
    }
}
