package com.obnerex.community.service

import android.app.Activity
import android.content.Context
import com.obnerex.community.model.AuthState
import com.obnerex.community.model.User
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.rest.RestClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONObject

/**
 * Session facade. The flows report login, auth key and session changes as they happen, while user,
 * restClient and authState give current values. ready is a MutableStateFlow, so any holder can set
 * it. startSessionUpdates and stopSessionUpdates start and stop sessionUpdates. By default, logout
 * shows the login page again without needing an activity.
 */
interface UserManager {

    /**
     * A shared flow representing whether the user is logged in.
     */
    val isLoggedIn: SharedFlow<Boolean>

    /**
     * A flow of [UserSessionInfo] updates.
     */
    val sessionUpdates: Flow<UserSessionInfo>

    /**
     * A shared flow representing the OAuth authentication key.
     */
    val authKey: SharedFlow<String>

    /**
     * The current [AuthState].
     */
    val authState: AuthState

    /**
     * A [MutableStateFlow] representing whether its user manager has properly loaded its data.
     */
    val ready: MutableStateFlow<Boolean>

    /**
     * Suspends until its user has been loaded.
     */
    suspend fun awaitUserReady()

    /**
     * The current [User].
     */
    val user: User

    /**
     * A Salesforce oauth-authenticated [RestClient].
     */
    val restClient: RestClient

    /**
     * A Salesforce analytics manager.
     */
    fun retrieveAnalyticsManager(): SalesforceAnalyticsManager

    /**
     * The credentials in raw JSON form.
     */
    val jsonCredentials: JSONObject

    /**
     * Launches the user manager's corresponding login interface.
     */
    fun login(context: Context)

    /**
     * Resolves the given path to a full URL.
     */
    suspend fun resolveUrl(path: String): String

    /**
     * Starts the session updates.
     */
    fun startSessionUpdates()

    /**
     * Stops the session updates.
     */
    fun stopSessionUpdates()

    /**
     * Returns a frontdoor URL for the given URL.
     */
    suspend fun getFrontdoorUrl(url: String): String

    /**
     * Logs the user out.
     */
    suspend fun logout(
            frontActivity: Activity? = null,
            showLoginPage: Boolean = true)

    /**
     * Refreshes the user manager's corresponding data.
     */
    suspend fun refresh()
}
