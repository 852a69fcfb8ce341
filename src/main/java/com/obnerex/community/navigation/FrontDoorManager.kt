package com.obnerex.community.navigation

import com.obnerex.community.model.User
import com.obnerex.community.service.UserManager
import java.net.URI

/**
 * Sends a logged-in user's load through a frontdoor URL, which sets up the web session.
 */
class FrontDoorManager(private val userManager: UserManager) {
    suspend fun frontDoorIfNeeded(uri: URI): URI =
        if (userManager.user is User.LoggedIn) URI(userManager.getFrontdoorUrl(uri.toString())) else uri
}
