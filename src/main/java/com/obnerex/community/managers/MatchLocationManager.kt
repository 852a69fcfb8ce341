package com.obnerex.community.managers

import com.obnerex.community.uri.Location2
import com.salesforce.androidsdk.util.AuthConfigUtil

/**
 * Classes each URL the WebView may open into a [Location2].
 */
interface MatchLocationManager {
    fun matchLocation(uri: String, authConfig: AuthConfigUtil.MyDomainAuthConfig?): Location2
}
