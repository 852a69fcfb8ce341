package com.obnerex.community.managers

import com.obnerex.community.model.AuthState
import com.obnerex.community.service.UserManager
import com.obnerex.community.uri.Location2
import com.salesforce.androidsdk.util.AuthConfigUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Decides from the URLs the WebView opens whether the page needs a logged-in user: a frontdoor or
 * SSO URL reached while no user is logged in.
 */
class AuthRequiredManager(
    private val userManager: UserManager,
    private val matchLocationManager: MatchLocationManager,
    private val authConfig: StateFlow<AuthConfigUtil.MyDomainAuthConfig?>
) {
    @Volatile
    private var url: String? = null
    private val isAuthRequired = MutableStateFlow(false)

    /**
     * Records the URL being opened; a new URL clears the earlier decision.
     */
    fun onUrlSet(url: String?) {
        this.url = url
        isAuthRequired.value = false
    }

    fun onCheckAuth() {
        val url = url ?: return
        val location = try {
            matchLocationManager.matchLocation(url, authConfig.value)
        } catch (e: Exception) {
            return
        }
        isAuthRequired.value = location == Location2.FrontDoor && userManager.authState != AuthState.IsLoggedIn
    }

    suspend fun awaitIsAuthRequired(): Boolean = isAuthRequired.first { it }
}
