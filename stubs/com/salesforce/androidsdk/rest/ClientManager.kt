// Stand-in for the sign-in SDK's ClientManager, written from this app's calls: the login options
// and the REST client of a signed-in account.
package com.salesforce.androidsdk.rest

import com.salesforce.androidsdk.accounts.UserAccount

class ClientManager(val loginOptions: LoginOptions) {

    fun peekRestClient(account: UserAccount): RestClient = RestClient(account)

    /**
     * What the login page is built from: the login server, the connected app and any extra
     * parameters for the authorize URL.
     */
    class LoginOptions(
        val loginUrl: String?,
        val oauthCallbackUrl: String?,
        val oauthClientId: String?,
        val oauthScopes: List<String>,
        val jwt: String?,
        val url: String?
    ) {
        var additionalParameters: MutableMap<String, String>? = null
    }
}
