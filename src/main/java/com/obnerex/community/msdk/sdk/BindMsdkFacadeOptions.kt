package com.obnerex.community.msdk.sdk

import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.obnerex.facade.api.FacadeCompat

/**
 * Hands the configuration's connected app to the SDK, so the login page asks for it.
 */
fun bindMsdkFacadeOptions(facade: FacadeCompat, sdkManager: SalesforceSDKManager) {
    sdkManager.oauthClientId = facade.connectedApp.consumerKey
    sdkManager.oauthCallbackUrl = facade.connectedApp.callbackUrl
    sdkManager.oauthScopes = facade.connectedApp.scopes
}
