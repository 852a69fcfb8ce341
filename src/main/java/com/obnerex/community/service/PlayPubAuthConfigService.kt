/*
 * Holds the app's My Domain auth config flow in one place for the whole app.
 */
package com.obnerex.community.service

import com.obnerex.community.sdk.AuthConfigService
import com.salesforce.androidsdk.util.AuthConfigUtil
import kotlinx.coroutines.flow.MutableStateFlow

object PlayPubAuthConfigService : AuthConfigService {
    /**
     * Starts at null until a config is published.
     */
    override val authConfigUpdater = MutableStateFlow<AuthConfigUtil.MyDomainAuthConfig?>(null)
}
