/*
 * Keeps the user state in step with the sign-in SDK's stored account. Every change goes through
 * update(), which sets user, authState, isLoggedIn, authKey, sessionInfo and ready together. The
 * constructor, refresh and setUserToLoggedOut all call it. Credentials, URLs and REST access come
 * from the cached user or the stored account, and sessionUpdates passes session info on only
 * between startSessionUpdates and stopSessionUpdates.
 */
package com.obnerex.community.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.model.AuthState
import com.obnerex.community.model.User
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.rest.RestClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The [UserManager] over the sign-in SDK's stored account: a stored account is a logged-in user,
 * no account a guest. The state is read from the store at creation and on each [refresh].
 */
class CommunityUserManager(private val logger: Logger) : UserManager {

    /**
     * Changed only in update(); true exactly when an account was given.
     */
    private val mutableIsLoggedIn = MutableStateFlow(false)
    override val isLoggedIn: StateFlow<Boolean> = mutableIsLoggedIn

    /**
     * Replay 1 hands a late collector the last token. An update without a token emits nothing, so
     * the previous token stays in the replay.
     */
    private val mutableAuthKey = MutableSharedFlow<String>(replay = 1)
    override val authKey: SharedFlow<String> = mutableAuthKey

    private val sessionUpdatesStarted = MutableStateFlow(false)
    private val sessionInfo = MutableStateFlow(UserSessionInfo(User.Guest, AuthState.NotLoggedIn))
    /**
     * While stopped, combine gives null and filterNotNull drops it. On a restart the current info
     * is emitted again at once.
     */
    override val sessionUpdates: Flow<UserSessionInfo> =
        combine(sessionUpdatesStarted, sessionInfo) { started, info -> info.takeIf { started } }.filterNotNull()

    /**
     * Volatile because these fields are written from whichever thread calls update and read from
     * others.
     */
    @Volatile
    override var authState: AuthState = AuthState.NotLoggedIn
        private set

    @Volatile
    override var user: User = User.Guest
        private set

    /**
     * init runs update, which sets this to true, so it is already true once the object exists and
     * awaitUserReady returns at once.
     */
    override val ready: MutableStateFlow<Boolean> = MutableStateFlow(false)

    init {
        update(storedAccount())
    }

    override suspend fun awaitUserReady() {
        ready.first { it }
    }

    /**
     * The REST client of the logged-in user; there is none for a guest.
     */
    @Suppress("DEPRECATION")
    override val restClient: RestClient
        get() = GlobalServices.sdkManager.getClientManager().peekRestClient(requireAccount())

    /**
     * requireAccount throws IllegalStateException for a guest, as the restClient getter does.
     */
    override fun retrieveAnalyticsManager(): SalesforceAnalyticsManager = SalesforceAnalyticsManager(requireAccount())

    /**
     * The credentials the hybrid page asks for; empty for a guest.
     */
    override val jsonCredentials: JSONObject
        get() {
            // Built from the bundle cached at the last update, not read again from the store.
            val account = (user as? User.LoggedIn)?.let { UserAccount(it.bundle) } ?: return JSONObject()
            return JSONObject()
                .put("accessToken", account.authToken)
                .put("instanceUrl", account.instanceServer)
                .put("loginUrl", account.loginServer)
                .put("identityUrl", account.idUrl)
                .put("userId", account.userId)
                .put("orgId", account.orgId)
                .put("communityUrl", account.communityUrl)
                .put("clientId", GlobalServices.sdkManager.oauthClientId)
                .put("userAgent", GlobalServices.sdkManager.userAgent)
        }

    override fun login(context: Context) {
        logger.i("Starting the login activity.")
        val intent = Intent(context, CommunitiesLoginActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * An absolute URL stays as it is; a path is resolved against the user's community, or the
     * active site for a guest.
     */
    override suspend fun resolveUrl(path: String): String {
        // A path with a scheme is returned as it is. Otherwise the community URL, then the
        // instance server, then the active site's URL is the base. With none of them the path
        // comes back unchanged.
        if (Uri.parse(path).isAbsolute) return path
        val base = (user as? User.LoggedIn)?.let { UserAccount(it.bundle) }?.let { it.communityUrl ?: it.instanceServer }
            ?: AppServices.sites.active.value?.url
            ?: return path
        // Exactly one slash joins the two parts: "base/" and "/p" give "base/p".
        return base.trimEnd('/') + "/" + path.trimStart('/')
    }

    override fun startSessionUpdates() {
        sessionUpdatesStarted.value = true
    }

    override fun stopSessionUpdates() {
        sessionUpdatesStarted.value = false
    }

    /**
     * The community's frontdoor URL that opens [url] in the user's session; a guest gets [url].
     */
    override suspend fun getFrontdoorUrl(url: String): String {
        // A guest, or an account with neither community nor instance URL, gets the URL back
        // unchanged.
        val account = (user as? User.LoggedIn)?.let { UserAccount(it.bundle) } ?: return url
        val base = account.communityUrl ?: account.instanceServer ?: return url
        return Uri.parse(base.trimEnd('/') + "/secur/frontdoor.jsp").buildUpon()
            .appendQueryParameter("sid", account.authToken)
            .appendQueryParameter("retURL", url)
            .build().toString()
    }

    /**
     * The SDK logs out on the main thread; until it marks the user logged out the state is
     * [AuthState.LoggingOut].
     */
    override suspend fun logout(frontActivity: Activity?, showLoginPage: Boolean) {
        logger.i("Logging the user out.")
        // Set before the hop to the main thread, so readers see LoggingOut while the SDK works; it
        // only changes again on a later update.
        authState = AuthState.LoggingOut
        withContext(Dispatchers.Main) {
            @Suppress("DEPRECATION")
            GlobalServices.sdkManager.logout(frontActivity, showLoginPage)
        }
    }

    override suspend fun refresh() {
        update(storedAccount())
    }

    fun setUserToLoggedOut() {
        logger.i("The user is logged out.")
        // Marks the user a guest without reading the store.
        update(null)
    }

    @Suppress("DEPRECATION")
    private fun storedAccount(): UserAccount? = GlobalServices.sdkManager.getUserAccountManager().currentUser

    private fun requireAccount(): UserAccount =
        storedAccount() ?: throw IllegalStateException("No user is logged in")

    private fun update(account: UserAccount?) {
        // User and authState come from the same account, and sessionInfo below is built from both
        // after they are set.
        user = account?.let { User.LoggedIn(it.toBundle()) } ?: User.Guest
        authState = if (account != null) AuthState.IsLoggedIn else AuthState.NotLoggedIn
        mutableIsLoggedIn.value = account != null
        account?.authToken?.let { mutableAuthKey.tryEmit(it) }
        sessionInfo.value = UserSessionInfo(user, authState)
        ready.value = true
    }
}
