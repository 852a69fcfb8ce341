/*
 * Copies each decoded YAML configuration part field by field into its Serializable Compat
 * counterpart. Defaults the decoder filled in pass through unchanged. The functions keep no state
 * and can be called in any order. Permissions are the one part not mapped per class:
 * userPermissionCompat builds one entry from a single permission key and one locale's rationale.
 */
package com.salesforce.mysalesforce.facade.api.yaml.compat

import com.salesforce.mysalesforce.facade.api.yaml.AppCenter
import com.salesforce.mysalesforce.facade.api.yaml.Auth
import com.salesforce.mysalesforce.facade.api.yaml.Branding
import com.salesforce.mysalesforce.facade.api.yaml.IdentityProviderApp
import com.salesforce.mysalesforce.facade.api.yaml.MarketingCloudItem
import com.salesforce.mysalesforce.facade.api.yaml.Push
import com.salesforce.mysalesforce.facade.api.yaml.Server
import com.salesforce.mysalesforce.facade.api.yaml.ServiceProviderApp
import com.salesforce.mysalesforce.facade.api.yaml.UrlManagement
import com.salesforce.obnerex.facade.api.AppCenterCompat
import com.salesforce.obnerex.facade.api.BrandingCompat
import com.salesforce.obnerex.facade.api.ConnectedAppCompat
import com.salesforce.obnerex.facade.api.MarketingCloudPushCompat
import com.salesforce.obnerex.facade.api.MultiAppSsoIdentityProviderCompat
import com.salesforce.obnerex.facade.api.MultiAppSsoServiceProviderCompat
import com.salesforce.obnerex.facade.api.SalesforcePushCompat
import com.salesforce.obnerex.facade.api.ServerCompat
import com.salesforce.obnerex.facade.api.UrlManagementCompat
import com.salesforce.obnerex.facade.api.UserPermissionCompat
import com.salesforce.obnerex.facade.api.UserPermissionTypeCompat

/**
 * scopes keeps whatever the decoder produced, an empty list when the file had none.
 */
internal fun Auth.asCompat() = ConnectedAppCompat(
    consumerKey = consumerKey,
    callbackUrl = callbackUrl,
    scopes = scopes,
    enableNativeBrowserAuthentication = enableNativeBrowserAuthentication
)

internal fun AppCenter.asCompat() = AppCenterCompat(appSecret = appSecret, owner = owner, name = name)

internal fun MarketingCloudItem.asCompat() = MarketingCloudPushCompat(
    appId = appId,
    accessToken = accessToken,
    senderId = senderId,
    serverUrl = serverUrl,
    mid = mid,
    locationEnabled = locationEnabled
)

/**
 * The one renamed field: the YAML sandbox flag becomes isSandbox.
 */
internal fun Server.asCompat() = ServerCompat(url = url, hasSlashS = hasSlashS, isLwr = isLwr, isSandbox = sandbox)

/**
 * Builds the entry for one key and locale, e.g. "location" with "en" and its text. fromKey throws
 * IllegalArgumentException for a key no UserPermissionTypeCompat carries, such as "camera", so one
 * unknown permission key stops the whole conversion.
 */
internal fun userPermissionCompat(key: String, locale: String, rationale: String) =
    UserPermissionCompat(type = UserPermissionTypeCompat.fromKey(key), locale = locale, description = rationale)

/**
 * All six lists are handed over under the same names.
 */
internal fun UrlManagement.asCompat() = UrlManagementCompat(
    withinApp = withinApp,
    external = external,
    externalBrowser = externalBrowser,
    inAppBrowser = inAppBrowser,
    sharedCookie = sharedCookie,
    allowListSubdomains = allowListSubdomains
)

/**
 * A file without a push section gives enabled false here.
 */
internal fun Push.asCompat() = SalesforcePushCompat(enabled = enabled, senderId = senderId)

internal fun Branding.asCompat() = BrandingCompat(primaryColor = primaryColor, backgroundColor = backgroundColor)

internal fun ServiceProviderApp.asCompat() = MultiAppSsoServiceProviderCompat(packageName = packageName, name = name)

/**
 * Mirrors the service provider mapping, with the same two required fields.
 */
internal fun IdentityProviderApp.asCompat() = MultiAppSsoIdentityProviderCompat(packageName = packageName, name = name)
