// Stand-in for the sign-in SDK's AuthConfigUtil, written from this app's calls: the My Domain auth
// configuration of a login server, read from its .well-known/auth-configuration document (here a
// JSON object whose "ssoUrls" array lists the single sign-on URLs).
package com.salesforce.androidsdk.util

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AuthConfigUtil {

    private val httpClient = OkHttpClient()

    /**
     * The login server's single sign-on URLs.
     */
    class MyDomainAuthConfig(val ssoUrls: List<String>)

    /**
     * Reads the configuration of the server at [loginServer] on the calling thread; null when the
     * server has none.
     */
    @JvmStatic
    fun getMyDomainAuthConfig(loginServer: String): MyDomainAuthConfig? {
        val request = Request.Builder().url(loginServer.trimEnd('/') + "/.well-known/auth-configuration").build()
        return httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val urls = JSONObject(response.body?.string() ?: return null).optJSONArray("ssoUrls")
            MyDomainAuthConfig((0 until (urls?.length() ?: 0)).map { urls!!.getString(it) })
        }
    }
}
