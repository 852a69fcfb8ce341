// Stand-in for the sign-in SDK's UserAccountManager, written from this app's calls: keeps the one
// signed-in account in SharedPreferences (the real store and its encryption are not rebuilt).
package com.salesforce.androidsdk.accounts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject

class UserAccountManager(private val context: Context) {

    private val preferences = context.getSharedPreferences("sdk_user_accounts", Context.MODE_PRIVATE)

    /**
     * The stored account, or null when no user is signed in.
     */
    val currentUser: UserAccount?
        get() = preferences.getString(CURRENT_ACCOUNT, null)?.let { UserAccount(toBundle(JSONObject(it))) }

    /**
     * Stores [account] as the current user. Replacing another user's account broadcasts the user
     * switch.
     */
    fun storeAccount(account: UserAccount) {
        val previous = currentUser
        preferences.edit().putString(CURRENT_ACCOUNT, toJson(account.toBundle()).toString()).apply()
        if (previous != null && previous.userId != account.userId) {
            context.sendBroadcast(Intent(USER_SWITCH_INTENT_ACTION).setPackage(context.packageName))
        }
    }

    /**
     * Removes the stored account.
     */
    fun clear() {
        preferences.edit().remove(CURRENT_ACCOUNT).apply()
    }

    private fun toJson(bundle: Bundle): JSONObject = JSONObject().apply {
        bundle.keySet().forEach { key ->
            bundle.getBundle(key)?.let { put(key, toJson(it)) } ?: put(key, bundle.getString(key))
        }
    }

    private fun toBundle(json: JSONObject): Bundle = Bundle().apply {
        json.keys().forEach { key ->
            json.optJSONObject(key)?.let { putBundle(key, toBundle(it)) }
                ?: putString(key, if (json.isNull(key)) null else json.getString(key))
        }
    }

    companion object {
        const val USER_SWITCH_INTENT_ACTION = "com.salesforce.USERSWITCHED"
        private const val CURRENT_ACCOUNT = "current_account"
    }
}
