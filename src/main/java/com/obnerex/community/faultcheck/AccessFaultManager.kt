package com.obnerex.community.faultcheck

import com.obnerex.community.data.Logger
import com.obnerex.community.model.User
import com.obnerex.community.service.DedupeJob
import com.obnerex.community.service.UserManager
import com.salesforce.androidsdk.rest.RestRequest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks that the logged-in user can still reach the org's API, with one REST call whose result is
 * shared by every caller within [STALE_MS].
 */
class AccessFaultManager(
    private val userManager: UserManager,
    private val logger: Logger
) {
    sealed class AccessResult {
        /** The API answered. */
        object SUCCESS : AccessResult()

        /** The API refused the user's session (401 or 403). */
        object NOACCESS : AccessResult()

        /** There is no logged-in user to check. */
        object FAIL : AccessResult()

        /** The check could not be made (network failure or a server error). */
        object ERROR : AccessResult()
    }

    private val accessCheck = DedupeJob.withoutParamFetcher({ check() }, STALE_MS)

    suspend fun performApiAccessCheck2(): AccessResult = accessCheck.get()

    private suspend fun check(): AccessResult {
        if (userManager.user !is User.LoggedIn) {
            logger.w("API access check: no user is logged in.")
            return AccessResult.FAIL
        }
        return try {
            val response = withContext(Dispatchers.IO) {
                userManager.restClient.sendSync(RestRequest(RestRequest.RestMethod.GET, ACCESS_CHECK_PATH))
            }
            when (response.statusCode) {
                in 200..299 -> AccessResult.SUCCESS
                401, 403 -> AccessResult.NOACCESS
                else -> AccessResult.ERROR
            }.also { logger.i("API access check: HTTP ${response.statusCode} gives ${it::class.simpleName}") }
        } catch (e: Exception) {
            logger.e("API access check failed", e)
            AccessResult.ERROR
        }
    }

    companion object {
        const val ACCESS_CHECK_PATH = "/services/oauth2/userinfo"
        val STALE_MS = TimeUnit.SECONDS.toMillis(5)
    }
}
