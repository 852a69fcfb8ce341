/*
 * Turns the app configuration into a set of native feature flags, read once on first use, and into
 * a name-to-flag map for the page.
 */
package com.obnerex.community.service

import com.salesforce.obnerex.facade.api.FacadeCompat

/**
 * The native features this build has, as the configuration sets them; the page reads them as
 * client features.
 */
data class Features(
    val nativeBrowserAuthentication: Boolean,
    val deepLinks: Boolean,
    val marketingCloudPush: Boolean,
    val salesforcePush: Boolean,
    val multiAppSso: Boolean
)

/**
 * Each key is the property's own name.
 */
fun Features.toFeatureMap(): Map<String, Boolean> = mapOf(
    "nativeBrowserAuthentication" to nativeBrowserAuthentication,
    "deepLinks" to deepLinks,
    "marketingCloudPush" to marketingCloudPush,
    "salesforcePush" to salesforcePush,
    "multiAppSso" to multiAppSso
)

interface FeatureService {
    val features: Features
}

object PlayPubFeatureService : FeatureService {
    /**
     * Lazy, so the configuration is read on first access and the flags stay fixed afterwards.
     */
    override val features: Features by lazy { PlayPubFacadeService.facade.toFeatures() }

    private fun FacadeCompat.toFeatures() = Features(
        nativeBrowserAuthentication = connectedApp.enableNativeBrowserAuthentication,
        deepLinks = deepLinkPatterns.isNotEmpty(),
        marketingCloudPush = marketingCloudPushes.isNotEmpty(),
        salesforcePush = salesforcePush.enabled,
        multiAppSso = multiAppSsoServiceProviders.isNotEmpty() || multiAppSsoIdentityProvider != null
    )
}
