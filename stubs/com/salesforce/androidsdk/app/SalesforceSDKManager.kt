// Stand-in for the sign-in SDK's SalesforceSDKManager, written from this app's calls: holds the
// connected app's settings, the login server, the stored account and the push receiver, and logs
// the user out.
package com.salesforce.androidsdk.app

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import com.salesforce.androidsdk.accounts.UserAccountManager
import com.salesforce.androidsdk.config.LoginServerManager
import com.salesforce.androidsdk.push.PushNotificationInterface
import com.salesforce.androidsdk.rest.ClientManager

open class SalesforceSDKManager(
    context: Context?,
    mainActivity: Class<out Activity>?,
    loginActivity: Class<out Activity>?
) {
    val context: Context = requireNotNull(context) { "The SDK needs the application context" }.let { it.applicationContext ?: it }

    var mainActivityClass: Class<out Activity>? = mainActivity
        private set
    var loginActivityClass: Class<out Activity>? = loginActivity
        private set

    /** The connected app the login page asks for (set from the app's configuration). */
    var oauthClientId: String? = null
    var oauthCallbackUrl: String? = null
    var oauthScopes: List<String> = emptyList()

    /** Values of the OAuth callback that are kept with the account, beyond the standard ones. */
    var additionalOauthKeys: List<String> = emptyList()

    var ailtnAppName: String? = null
        private set

    /** Receives each push message's data. */
    var pushNotificationReceiver: PushNotificationInterface? = null
        private set

    private val defaultUserAccountManager by lazy { UserAccountManager(this.context) }
    private val defaultLoginServerManager by lazy { LoginServerManager(this.context) }

    /**
     * "<app name>/<version> android mobile/<os version> (<model>)".
     */
    open val userAgent: String
        get() {
            val version = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: Exception) {
                null
            }
            return "${provideAppName().replace(" ", "")}/${version ?: "unknown"} android mobile/${Build.VERSION.RELEASE} (${Build.MODEL})"
        }

    fun initNative(context: Context?, mainActivity: Class<out Activity>?, loginActivity: Class<out Activity>?) {
        mainActivityClass = mainActivity
        loginActivityClass = loginActivity
    }

    fun setAiltnAppName(appName: String) {
        ailtnAppName = appName
    }

    fun setPushNotificationReceiver(receiver: PushNotificationInterface) {
        pushNotificationReceiver = receiver
    }

    open fun isBrowserLoginEnabled(): Boolean = false

    open fun getClientManager(): ClientManager = ClientManager(getLoginOptions())

    open fun getUserAccountManager(): UserAccountManager = defaultUserAccountManager

    open fun getLoginServerManager(): LoginServerManager = defaultLoginServerManager

    open fun setViewNavigationVisibility(activity: Activity?) {
        // The stand-in has no navigation of its own to show or hide.
    }

    open fun isDevSupportEnabled(): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    open fun getLoginOptions(): ClientManager.LoginOptions = getLoginOptions("", "")

    open fun getLoginOptions(jwt: String, url: String): ClientManager.LoginOptions =
        ClientManager.LoginOptions(
            getLoginServerManager().selectedLoginServer?.url,
            oauthCallbackUrl,
            oauthClientId,
            oauthScopes,
            jwt,
            url
        )

    /**
     * The developer menu's entries, by title: the stand-in adds none of its own.
     */
    open fun getDevActions(frontActivity: Activity?): LinkedHashMap<String, DevActionHandler> = linkedMapOf()

    open fun getDevSupportInfos(): List<String> = listOf("User agent", userAgent)

    open fun provideAppName(): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    open fun onAppBackgrounded() {
        // Nothing of the stand-in's own waits for the app to go to the background.
    }

    open fun onAppForegrounded() {
        // Nothing of the stand-in's own waits for the app to come to the foreground.
    }

    open fun logout(frontActivity: Activity?) = removeAccount(frontActivity, true)

    open fun logout(account: Account?, frontActivity: Activity?) = removeAccount(frontActivity, true)

    open fun logout(frontActivity: Activity?, showLoginPage: Boolean) = removeAccount(frontActivity, showLoginPage)

    open fun logout(account: Account?, frontActivity: Activity?, showLoginPage: Boolean) =
        removeAccount(frontActivity, showLoginPage)

    /**
     * The stand-in keeps one account, so every logout form removes it, tells the app the logout is
     * complete and, when asked to, shows the login page.
     */
    private fun removeAccount(frontActivity: Activity?, showLoginPage: Boolean) {
        getUserAccountManager().clear()
        context.sendBroadcast(Intent(LOGOUT_COMPLETE_INTENT_ACTION).setPackage(context.packageName))
        val loginActivity = loginActivityClass
        if (showLoginPage && loginActivity != null) {
            val starter = frontActivity ?: context
            val intent = Intent(starter, loginActivity)
            if (frontActivity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            starter.startActivity(intent)
        }
    }

    interface DevActionHandler {
        fun onSelected()
    }

    companion object {
        const val LOGOUT_COMPLETE_INTENT_ACTION = "com.salesforce.LOGOUT_COMPLETE"

        lateinit var INSTANCE: SalesforceSDKManager
    }
}
