package com.obnerex.community.uri

import com.obnerex.community.managers.MatchLocationManager
import com.salesforce.androidsdk.util.AuthConfigUtil
import java.net.URI

/**
 * Implementation of the [MatchLocationManager] Interface that is responsbile for
 * categorizing the relavant URL Locations that may be accessed during
 * the lifecycle of the WebView
 */
class MatchLocationManagerImpl(private val managedUrlManager: ManagedUrlManager) :
    MatchLocationManager {

    override fun matchLocation(
        uri: String,
        authConfig: AuthConfigUtil.MyDomainAuthConfig?
    ): Location2 {
        // Order matters: a logout URL that also contains a frontdoor or identity path is classed
        // as Logout. All checks are substring matches anywhere in the string, query included.
        return when {
            // URI() throws URISyntaxException on a malformed string.
            uri.contains(LOGOUT)                          -> Location2.Managed.Logout(
                URI(uri)
            )
            uri.contains(HTTPS_IDENTITY_MOBILEAUTHREDIRECT) -> Location2.FrontDoor
            // SSO URLs are handled the same as frontdoor.
            uri.contains(FRONTDOOR_URL_PREFIX) ||
                isSsoUrl(uri, authConfig)                   -> Location2.FrontDoor
            else                               -> managedUrlManager.resolve(uri)
        }
    }

    companion object {
        private const val FRONTDOOR_URL_PREFIX = "frontdoor.jsp"
        private const val LOGOUT = "/secur/logout.jsp"
        const val HTTPS_IDENTITY_MOBILEAUTHREDIRECT = "/services/identity/mobileauthredirect"
    }
}
