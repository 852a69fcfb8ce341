/*
 * Defines a read-only, Serializable contract for an app's configuration (identity, platform, push,
 * branding, URL and SSO settings), so an implementation can be passed whole.
 */
package com.salesforce.obnerex.facade.api

import java.io.Serializable

/**
 * Extending Serializable means every stored value must also be serializable, or writing the object
 * fails.
 */
interface FacadeCompat: Serializable {
    val version: String
    val versionCode: String
    val appName: String
    val appId: String
    val appType: AppTypeCompat
    val mobileOs: MobileOsCompat
    val connectedApp: ConnectedAppCompat
    val appCenter: AppCenterCompat
    val deepLinkPatterns: List<String>
    val marketingCloudPushes: List<MarketingCloudPushCompat>
    val servers: List<ServerCompat>
    val userPermissions: List<UserPermissionCompat>
    val urlManagement: UrlManagementCompat
    val salesforcePush: SalesforcePushCompat
    val branding: BrandingCompat
    val multiAppSsoServiceProviders: List<MultiAppSsoServiceProviderCompat>
    /**
     * This is the only nullable member; callers must handle its absence.
     */
    val multiAppSsoIdentityProvider: MultiAppSsoIdentityProviderCompat?
}
