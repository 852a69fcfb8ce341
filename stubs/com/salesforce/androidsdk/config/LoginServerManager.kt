// Stand-in for the sign-in SDK's LoginServerManager, written from this app's calls: the login
// server the login page uses, kept in SharedPreferences.
package com.salesforce.androidsdk.config

import android.content.Context

open class LoginServerManager(context: Context) {

    class LoginServer(val name: String, val url: String)

    private val preferences = context.getSharedPreferences("sdk_login_servers", Context.MODE_PRIVATE)

    /**
     * The last added server, or null when there is none.
     */
    val selectedLoginServer: LoginServer?
        get() {
            val name = preferences.getString(NAME, null) ?: return null
            val url = preferences.getString(URL, null) ?: return null
            return LoginServer(name, url)
        }

    /**
     * Removes the servers added so far.
     */
    fun reset() {
        preferences.edit().clear().apply()
    }

    /**
     * Adds a server and selects it.
     */
    fun addCustomLoginServer(name: String, url: String) {
        preferences.edit().putString(NAME, name).putString(URL, url).apply()
    }

    private companion object {
        const val NAME = "selected_name"
        const val URL = "selected_url"
    }
}
