/*
 * Adapts the Salesforce Mobile SDK manager to the community app, taking browser login, dev
 * support, dev actions, the login server manager and the app name from injected lazy dependencies
 * and the facade. Construction sets the shared instance, binds facade options, initializes the
 * native SDK, installs the push receiver and extends the requested OAuth keys, in that order.
 * Every logout overload runs the same cleanup before handing off to the superclass. Lifecycle
 * callbacks keep a shared background flag and start foreground work on a background scope.
 */
package com.obnerex.community.sdk

import android.accounts.Account
import android.app.Activity
import android.app.Application
import android.content.Context
import android.webkit.CookieManager
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.cache.ImageCache
import com.obnerex.community.data.Logger
import com.obnerex.community.drawer.DrawerManager
import com.obnerex.community.msdk.sdk.bindMsdkFacadeOptions
import com.obnerex.community.push.PushPresenter
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.security.CommunitySecurity
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.service.OkHttpRestService
import com.salesforce.androidsdk.accounts.UserAccountManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.config.LoginServerManager
import com.salesforce.androidsdk.rest.ClientManager
import com.salesforce.androidsdk.util.EventsObservable
import com.salesforce.obnerex.facade.api.FacadeCompat
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The lazy dependencies are resolved on first use, so building this manager does not build the dev
 * action manager, user manager or login server manager.
 */
class CommunitySDKManager(
    context: Context?,
    mainActivity: Class<out Activity>?,
    loginActivity: Class<out Activity>?,
    application: Application,
    private val lazyDevActionManager: Lazy<DevActionManager>,
    private val facade: FacadeCompat,
    private val lazyUserManager: Lazy<CommunityUserManager>,
    lazyRestService: Lazy<OkHttpRestService>,
    lazyDrawerManager: Lazy<DrawerManager>,
    lazyLogger: Lazy<Logger>,
    private val lazyLoginServerManager: Lazy<CommunityLoginServerManager>,
) : SalesforceSDKManager(context, mainActivity, loginActivity) {

    /**
     * Read from the facade's connected app on every call, so the value follows the facade's
     * current configuration.
     */
    override fun isBrowserLoginEnabled(): Boolean =
            facade.connectedApp.enableNativeBrowserAuthentication

    /**
     * Behavior is the superclass's; the override only attaches the deprecation warning, and the
     * same holds for the user account manager below.
     */
    @Deprecated(message = "Usage may cause decryption problems in the MobileSDK when run in a suspend function or coroutine. Use [UserManager] instead.")
    @Suppress("DEPRECATION")
    override fun getClientManager(): ClientManager =
            super.getClientManager()

    @Deprecated(message = "Usage may cause decryption problems in the MobileSDK when run in a suspend function or coroutine. Use [UserManager] instead.")
    @Suppress("DEPRECATION")
    override fun getUserAccountManager(): UserAccountManager =
            super.getUserAccountManager()

    /**
     * The user is read now, before the superclass logout runs, while the actual deletion runs
     * later on the global scope without blocking the caller.
     */
    private fun deleteUserImageCache() {
        val cache = ImageCache(context, GlobalServices.markerScope, lazyUserManager.value.user)
        GlobalServices.globalLaunch { cache.deleteUserImageCache() }
    }

    @Deprecated(
        message = "Usage may cause decryption problems in the MobileSDK when run in a suspend function or coroutine.",
        replaceWith = ReplaceWith(
            "userManager.logout(frontActivity)",
            "com.obnerex.community.app.GlobalServices.userManager",
            "com.obnerex.community.service.UserManager"
        )
    )
    /**
     * All four logout overloads call logoutCleanup first and only then delegate, so cleanup still
     * reads the user that is about to be logged out.
     */
    override fun logout(frontActivity: Activity?) {
        logoutCleanup()
        super.logout(frontActivity)
    }

    @Deprecated(
        message = "Usage may cause decryption problems in the MobileSDK when run in a suspend function or coroutine.",
        replaceWith = ReplaceWith(
            "userManager.logout(frontActivity)",
            "com.obnerex.community.app.GlobalServices.userManager",
            "com.obnerex.community.service.UserManager"
        )
    )
    override fun logout(account: Account?, frontActivity: Activity?) {
        logoutCleanup()
        super.logout(account, frontActivity)
    }

    @Deprecated(
        message = "Usage may cause decryption problems in the MobileSDK when run in a suspend function or coroutine.",
        replaceWith = ReplaceWith(
            "userManager.logout(frontActivity, showLoginPage)",
            "com.obnerex.community.app.GlobalServices.userManager",
            "com.obnerex.community.service.UserManager"
        )
    )
    override fun logout(frontActivity: Activity?, showLoginPage: Boolean) {
        logoutCleanup()
        super.logout(frontActivity, showLoginPage)
    }

    @Deprecated(
        message = "Usage may cause decryption problems in the MobileSDK when run in a suspend function or coroutine.",
        replaceWith = ReplaceWith(
            "userManager.logout(frontActivity, showLoginPage)",
            "com.obnerex.community.app.GlobalServices.userManager",
            "com.obnerex.community.service.UserManager"
        )
    )
    override fun logout(account: Account?, frontActivity: Activity?, showLoginPage: Boolean) {
        logoutCleanup()
        super.logout(account, frontActivity, showLoginPage)
    }

    /**
     * Cookie removal and the security session cleanup finish before this returns, while image
     * cache deletion and marking the user logged out are launched and may complete after the
     * superclass logout.
     */
    private fun logoutCleanup() {
        deleteUserImageCache()
        removeAllCookies()
        BackgroundScope.launch { GlobalServices.userManager.setUserToLoggedOut() }
        CommunitySecurity.cleanSession()
    }

    override fun setViewNavigationVisibility(activity: Activity?) {
        // Intentionally does nothing; the default navigation handling is not used
    }

    override fun isDevSupportEnabled(): Boolean = lazyDevActionManager.value.isDevSupportEnabled

    /**
     * Routes through the two-argument overload so both paths get the non-null parameter map.
     */
    override fun getLoginOptions(): ClientManager.LoginOptions =
            getLoginOptions("", "")

    override fun getLoginOptions(jwt: String, url: String): ClientManager.LoginOptions {
        return super.getLoginOptions(jwt, url).apply {
            // Guarantees a non-null additionalParameters map, so callers can add entries without
            // checking for null.
            if (additionalParameters == null) {
                additionalParameters = HashMap()
            }
        }
    }

    /**
     * The dev action manager receives the superclass's default actions to build on; runBlocking
     * makes the calling thread wait for the result.
     */
    override fun getDevActions(frontActivity: Activity?): LinkedHashMap<String, DevActionHandler> = runBlocking {
        lazyDevActionManager.value.getDevActions(frontActivity, super.getDevActions(frontActivity))
    }

    override fun getDevSupportInfos(): List<String> = lazyDevActionManager.value.getDevSupportInfo()

    /**
     * The superclass name is passed through buildAppName, so the SDK sees the container-prefixed
     * name.
     */
    override fun provideAppName(): String = buildAppName(super.provideAppName())

    override fun getLoginServerManager(): LoginServerManager = lazyLoginServerManager.value

    private fun removeAllCookies(): Unit =
            CookieManager.getInstance().removeAllCookies(null)

    /**
     * The superclass runs first; the shared flag is set afterwards.
     */
    override fun onAppBackgrounded() {
        super.onAppBackgrounded()
        appInBackground = true
    }

    /**
     * Foreground work is launched and not awaited, so this callback returns right after clearing
     * the flag.
     */
    override fun onAppForegrounded() {
        super.onAppForegrounded()
        appInBackground = false
        BackgroundScope.launch { onAppForegroundedWork() }
    }

    /**
     * INSTANCE is assigned first so that bindMsdkFacadeOptions and initNative work with this
     * object; AppCreateComplete is announced only after the push receiver is set.
     */
    init {
        INSTANCE = this
        bindMsdkFacadeOptions(facade, INSTANCE)
        initNative(context, mainActivity, loginActivity)
        setAiltnAppName(provideAppName())
        setPushNotificationReceiver(PushPresenter(application, facade, lazyUserManager, lazyRestService, lazyDrawerManager))
        EventsObservable.get().notifyEvent(EventsObservable.EventType.AppCreateComplete)
        additionalOauthKeys = additionalRequestedOauthKeys
    }

    companion object {
        /**
         * The cookie-prefixed names are derived, for example COOKIE_SID_CLIENT is
         * "cookie-sid_Client".
         */
        const val SID_CLIENT = "sid_Client"
        const val COOKIE_SID_CLIENT = "cookie-$SID_CLIENT"
        const val CLIENT_SRC = "clientSrc"
        const val COOKIE_CLIENT_SRC = "cookie-$CLIENT_SRC"
        const val SID_COOKIE_NAME = "sidCookieName"
        const val LIGHTNING_SID = "lightning_sid"
        const val CONTENT_SID = "content_sid"
        const val VF_DOMAIN = "visualforce_domain"
        const val LIGHTNING_DOMAIN = "lightning_domain"
        const val CONTENT_DOMAIN = "content_domain"

        /**
         * The eight keys are assigned to additionalOauthKeys at the end of init.
         */
        private val additionalRequestedOauthKeys: List<String> = listOf(LIGHTNING_DOMAIN, VF_DOMAIN,
                LIGHTNING_SID, CONTENT_DOMAIN, CONTENT_SID, COOKIE_CLIENT_SRC, COOKIE_SID_CLIENT,
                SID_COOKIE_NAME)

        /**
         * Shared by all instances; false until the first background callback, then toggled by
         * onAppBackgrounded and onAppForegrounded.
         */
        var appInBackground: Boolean = false

        val communityContainer = "CommunityHybridContainer"
        @JvmStatic fun buildAppName(baseAppName: String): String {
            // The first pass drops non-ASCII and non-printable characters, and the second drops
            // spaces, which count as printable: "My App\té" becomes "MyApp".
            val cleanedBaseAppName = baseAppName.replace("\\P{ASCII}|\\P{Print}".toRegex(), "").replace(" ", "")
            // Only the Playground build type gets its own id; every other build type uses the
            // fixed id.
            val webappId = when (GlobalServices.facade.buildTypeX) {
                is BuildTypeX.Playground ->
                    "com.obnerex.mycommunity.playgroundcommunity"
                else -> "com.obnerex.mycommunity.C00DD0000000p8jTMAQ.A0OT2o0000000002GAA"
            }
            // For a Playground build with base name "My App", the result is
            // "CommunityHybridContainer-com.obnerex.mycommunity.playgroundcommunity-MyApp".
            return "$communityContainer-$webappId-$cleanedBaseAppName"
        }
    }
}
