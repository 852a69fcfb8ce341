package com.obnerex.community.uri

import com.salesforce.androidsdk.util.AuthConfigUtil

private const val SSO_PATH = "/services/auth/sso/"

/**
 * True for a single sign-on URL: the org's SSO path, or one of the SSO URLs of the My Domain
 * auth config.
 */
fun isSsoUrl(uri: String, authConfig: AuthConfigUtil.MyDomainAuthConfig?): Boolean =
    uri.contains(SSO_PATH) || authConfig?.ssoUrls?.any { it.isNotEmpty() && uri.startsWith(it) } == true
