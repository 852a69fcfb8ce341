package com.obnerex.community.activity.login

import android.net.Uri
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull

/**
 * An OAuth error that a URL of the login flow carried.
 */
data class LoginError(val error: String, val description: String?, val communityUrl: String?)

/**
 * Watches the URLs the login WebView opens for an OAuth error (error and error_description in the
 * query or the fragment) while logging in to [currentCommunityUrl].
 */
class LoginErrorManager(private val currentCommunityUrl: String?) {

    private val error = MutableStateFlow<LoginError?>(null)

    /**
     * Each error once, until [onReset].
     */
    fun onError(): Flow<LoginError> = error.filterNotNull()

    fun onReset() {
        error.value = null
    }

    fun onLoadUrl(url: String?) {
        val uri = url?.let { Uri.parse(it) }?.takeIf { it.isHierarchical } ?: return
        uri.param("error")?.let { error.value = LoginError(it, uri.param("error_description"), currentCommunityUrl) }
    }

    private fun Uri.param(name: String): String? =
        getQueryParameter(name) ?: encodedFragment?.let { Uri.Builder().encodedQuery(it).build().getQueryParameter(name) }
}
