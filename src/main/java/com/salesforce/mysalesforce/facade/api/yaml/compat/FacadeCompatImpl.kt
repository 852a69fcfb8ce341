/*
 * Converts a parsed AndroidFacade3 into the flat TestFacadeCompat model and supplies small helpers
 * that turn nullable values into required ones. Each helper wraps requireNotNull, so a null input
 * throws IllegalArgumentException with a fixed message instead of passing null on.
 */
package com.salesforce.mysalesforce.facade.api.yaml.compat

import com.salesforce.obnerex.facade.api.AppTypeCompat
import com.salesforce.obnerex.facade.api.MobileOsCompat
import com.salesforce.obnerex.facade.api.test.TestFacadeCompat
import com.salesforce.mysalesforce.facade.api.yaml.AndroidFacade3
import com.salesforce.mysalesforce.facade.api.yaml.Platform

/**
 * Reified T lets the error message start with the missing type's simple name, which names the
 * absent feature when the exception is thrown.
 */
internal inline fun <reified T : Any> requireFeature(value: T?): T {
    return requireNotNull(value) {
        "${T::class.simpleName} This feature was previously optional, but is now required."
    }
}

/**
 * Same null check as requireFeature, but the message carries no type name because T is not reified
 * here.
 */
internal fun <T : Any> requireValue(value: T?): T {
    return requireNotNull(value) {
        "This value was previously optional, but is now required."
    }
}

internal fun <T : Any> requireDensity(value: T?): T {
    return requireNotNull(value) {
        "This density was previously optional, but is now required."
    }
}

/**
 * Missing optional data becomes defaults: a null version or versionCode gives an empty string, and
 * absent lists give emptyList(). Permissions are flattened to one entry per locale, so a
 * permission with two rationales gives two entries. A null appCenter throws instead.
 */
internal fun AndroidFacade3.asCompat(): TestFacadeCompat = TestFacadeCompat(
    version = public.version ?: "",
    versionCode = public.versionCode?.toString() ?: "",
    appName = public.name,
    appId = public.id,
    appType = AppTypeCompat.EXPERIENCE,
    mobileOs = when (platform) {
        // This when is used as an expression, so it must be exhaustive, and adding a Platform
        // value stops compilation until a branch is added here.
        Platform.Android -> MobileOsCompat.ANDROID
    },
    connectedApp = features.auth.asCompat(),
    appCenter = requireFeature(features.crashes.appCenter).asCompat(),
    deepLinkPatterns = features.deepLinkPatterns?.patterns?.map { it.uri.toString() } ?: emptyList(),
    marketingCloudPushes = features.marketingCloud?.items?.map { it.asCompat() } ?: emptyList(),
    servers = features.servers?.map { it.asCompat() } ?: emptyList(),
    userPermissions = features.permissions?.entries?.flatMap { (key, permission) ->
        permission.rationale.map { (locale, rationale) ->
            userPermissionCompat(key, locale, rationale)
        }
    } ?: emptyList(),
    urlManagement = features.urlManagement.asCompat(),
    salesforcePush = features.push.asCompat(),
    branding = features.branding.asCompat(),
    multiAppSsoServiceProviders = features.serviceProviderApps?.map { it.asCompat() } ?: emptyList(),
    multiAppSsoIdentityProvider = features.identityProviderApp?.asCompat()
)
