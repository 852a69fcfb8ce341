package com.obnerex.community.activity.login

import android.net.Uri
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * An OAuth error that a URL of the login flow carried.
 */
data class LoginError(val error: String, val description: String?, val communityUrl: String?)

/**
 * Watches the URLs the login WebView opens for an OAuth error (error and error_description in the
 * query or the fragment) while logging in to [currentCommunityUrl].
 */
class LoginErrorManager(private val currentCommunityUrl: String?) {

    private val errors = MutableSharedFlow<LoginError>(replay = 1, extraBufferCapacity = 1)

    /**
     * Each error as it is found; a collector that comes later gets the last one, unless
     * [onReset] has dropped it.
     */
    fun onError(): Flow<LoginError> = errors

    @OptIn(ExperimentalCoroutinesApi::class)
    fun onReset() {
        errors.resetReplayCache()
    }

    fun onLoadUrl(url: String?) {
        val uri = url?.let { Uri.parse(it) }?.takeIf { it.isHierarchical } ?: return
        uri.param("error")?.let { errors.tryEmit(LoginError(it, uri.param("error_description"), currentCommunityUrl)) }
    }

    private fun Uri.param(name: String): String? =
        getQueryParameter(name) ?: encodedFragment?.let { Uri.Builder().encodedQuery(it).build().getQueryParameter(name) }
}
