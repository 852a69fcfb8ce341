// Stand-in for the sign-in SDK's RestClient, written from this app's calls: sends a request to the
// account's instance with its access token.
package com.salesforce.androidsdk.rest

import com.salesforce.androidsdk.accounts.UserAccount
import okhttp3.OkHttpClient
import okhttp3.Request

class RestClient(private val account: UserAccount) {

    /**
     * Sends [request] on the calling thread.
     */
    fun sendSync(request: RestRequest): RestResponse {
        val server = requireNotNull(account.instanceServer) { "The account has no instance server" }
        val httpRequest = Request.Builder()
            .url(server.trimEnd('/') + request.path)
            .method(request.method.name, null)
            .header("Authorization", "Bearer ${account.authToken}")
            .build()
        return httpClient.newCall(httpRequest).execute().use { RestResponse(it.code) }
    }

    companion object {
        private val httpClient = OkHttpClient()
    }
}
