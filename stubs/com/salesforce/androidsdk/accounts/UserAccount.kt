// Stand-in for the sign-in SDK's UserAccount, written from this app's calls: the signed-in user's
// tokens and URLs, kept in a Bundle when stored or handed around.
package com.salesforce.androidsdk.accounts

import android.os.Bundle

/**
 * Unlike the SDK's UserAccount, this keeps no refresh token and none of the user's name, email or
 * photo fields, so a Bundle round trip carries only the fields listed here.
 */
class UserAccount(
    val authToken: String?,
    val loginServer: String?,
    val idUrl: String?,
    val instanceServer: String?,
    val orgId: String?,
    val userId: String?,
    val username: String?,
    val accountName: String?,
    val communityUrl: String?,
    val additionalOauthValues: Map<String, String>
) {
    /**
     * Reads the account that [toBundle] wrote; a null bundle gives an account with no values.
     */
    constructor(bundle: Bundle?) : this(
        bundle?.getString(AUTH_TOKEN),
        bundle?.getString(LOGIN_SERVER),
        bundle?.getString(ID_URL),
        bundle?.getString(INSTANCE_SERVER),
        bundle?.getString(ORG_ID),
        bundle?.getString(USER_ID),
        bundle?.getString(USERNAME),
        bundle?.getString(ACCOUNT_NAME),
        bundle?.getString(COMMUNITY_URL),
        bundle?.getBundle(ADDITIONAL_OAUTH_VALUES)?.let { values ->
            values.keySet().mapNotNull { key -> values.getString(key)?.let { key to it } }.toMap()
        } ?: emptyMap()
    )

    fun toBundle(): Bundle = Bundle().apply {
        putString(AUTH_TOKEN, authToken)
        putString(LOGIN_SERVER, loginServer)
        putString(ID_URL, idUrl)
        putString(INSTANCE_SERVER, instanceServer)
        putString(ORG_ID, orgId)
        putString(USER_ID, userId)
        putString(USERNAME, username)
        putString(ACCOUNT_NAME, accountName)
        putString(COMMUNITY_URL, communityUrl)
        putBundle(ADDITIONAL_OAUTH_VALUES, Bundle().apply { additionalOauthValues.forEach { (k, v) -> putString(k, v) } })
    }

    companion object {
        const val AUTH_TOKEN = "authToken"
        const val LOGIN_SERVER = "loginServer"
        const val ID_URL = "idUrl"
        const val INSTANCE_SERVER = "instanceServer"
        const val ORG_ID = "orgId"
        const val USER_ID = "userId"
        const val USERNAME = "username"
        const val ACCOUNT_NAME = "accountName"
        const val COMMUNITY_URL = "communityUrl"
        const val ADDITIONAL_OAUTH_VALUES = "additionalOauthValues"
    }
}
