package com.obnerex.community.sdk

import com.salesforce.androidsdk.util.AuthConfigUtil
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the My Domain auth config of the login server (its SSO URLs among others), null until it
 * is known; whoever reads the config updates it here, and URL matching reads it.
 */
interface AuthConfigService {
    val authConfigUpdater: MutableStateFlow<AuthConfigUtil.MyDomainAuthConfig?>
}
