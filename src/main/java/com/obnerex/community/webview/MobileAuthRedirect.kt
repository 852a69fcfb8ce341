package com.obnerex.community.webview

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.scopes.AppScope
import kotlinx.coroutines.withContext

/**
 * The page redirected a logged-in user, whose API access checked out, to mobileauthredirect: the
 * session cookies are set again from the stored account and the community is reloaded with them.
 */
suspend fun CommunitiesWebviewActivity.mobileAuthRedirect(markerScope: MarkerScope<GlobalMarker>) {
    GlobalServices.logger.i("mobileauthredirect: setting the session cookies and reloading the community.")
    val cookiesSet = GlobalServices.cookieSetAndBroadcast.get(this)
    if (!cookiesSet) {
        markerScope.markWarn(GlobalMarker.SessionRefreshMayStart) { breadcrumb("mobileauthredirect: the sid cookies were not set.") }
    }
    withContext(AppScope.coroutineContext) { reloadCommunity() }
}
