package com.obnerex.community.service

import com.obnerex.community.sdk.AuthConfigService as SdkAuthConfigService
import com.salesforce.androidsdk.util.AuthConfigUtil
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * PlayPubServices names the service without an import, so it is found here too.
 */
typealias AuthConfigService = SdkAuthConfigService

object PlayPubAuthConfigService : AuthConfigService {
    override val authConfigUpdater = MutableStateFlow<AuthConfigUtil.MyDomainAuthConfig?>(null)
}
