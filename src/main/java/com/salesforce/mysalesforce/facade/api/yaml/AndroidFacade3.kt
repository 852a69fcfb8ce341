/*
 * Models the app's YAML configuration as kotlinx.serialization classes, and parse decodes the
 * whole text with kaml into one AndroidFacade3 tree whose nested classes mirror the file's
 * sections. A property without a default is required, so a missing key makes decoding throw. A
 * property with a default may be left out. An omitted nullable list, map or section stays null,
 * while UrlManagement, Push and Branding fall back to their own defaults.
 */
package com.salesforce.mysalesforce.facade.api.yaml

import com.charleskorn.kaml.Yaml
import kotlinx.serialization.Serializable

/**
 * The app configuration as written in the YAML file shipped in the assets. Parts with a default
 * may be left out of the file.
 */
@Serializable
data class AndroidFacade3(
    val public: Public,
    val platform: Platform,
    val features: Features
) {
    companion object {
        /**
         * Uses the generated serializer with Yaml.default as is; malformed text or a missing
         * required key ends in an exception, never a partially filled object.
         */
        fun parse(yaml: String): AndroidFacade3 = Yaml.default.decodeFromString(serializer(), yaml)
    }
}

/**
 * Only name and id are required; an omitted version or versionCode stays null.
 */
@Serializable
data class Public(
    val name: String,
    val id: String,
    val version: String? = null,
    val versionCode: Int? = null
)

/**
 * auth and crashes are required; each other section may be omitted.
 */
@Serializable
data class Features(
    val auth: Auth,
    val crashes: Crashes,
    val deepLinkPatterns: DeepLinkPatterns? = null,
    val marketingCloud: MarketingCloud? = null,
    val servers: List<Server>? = null,
    /** Keyed by permission (location, coarseLocation, fineLocation, ...). */
    val permissions: Map<String, Permission>? = null,
    val urlManagement: UrlManagement = UrlManagement(),
    val push: Push = Push(),
    val branding: Branding = Branding(),
    val serviceProviderApps: List<ServiceProviderApp>? = null,
    val identityProviderApp: IdentityProviderApp? = null
)

/**
 * An omitted scopes list becomes empty, and native browser authentication is off unless the file
 * turns it on.
 */
@Serializable
data class Auth(
    val consumerKey: String,
    val callbackUrl: String,
    val scopes: List<String> = emptyList(),
    val enableNativeBrowserAuthentication: Boolean = false
)

/**
 * appCenter may be left out and then stays null.
 */
@Serializable
data class Crashes(val appCenter: AppCenter? = null)

@Serializable
data class AppCenter(val appSecret: String, val owner: String, val name: String)

@Serializable
data class DeepLinkPatterns(val patterns: List<DeepLinkPattern>? = null)

@Serializable
data class DeepLinkPattern(val uri: String)

@Serializable
data class MarketingCloud(val items: List<MarketingCloudItem>? = null)

/**
 * Every field but locationEnabled is required; locationEnabled defaults to false.
 */
@Serializable
data class MarketingCloudItem(
    val appId: String,
    val accessToken: String,
    val senderId: String,
    val serverUrl: String,
    val mid: String,
    val locationEnabled: Boolean = false
)

/**
 * hasSlashS defaults to true, unlike isLwr and sandbox, which default to false; a server entry
 * that only gives url is therefore read as having the "/s/" path.
 */
@Serializable
data class Server(
    val url: String,
    val hasSlashS: Boolean = true,
    val isLwr: Boolean = false,
    val sandbox: Boolean = false
)

/**
 * [rationale] is keyed by locale ("en", "fr_FR", ...).
 */
@Serializable
data class Permission(val rationale: Map<String, String> = emptyMap())

/**
 * Every list defaults to empty, so a file without urlManagement yields six empty lists.
 */
@Serializable
data class UrlManagement(
    val withinApp: List<String> = emptyList(),
    val external: List<String> = emptyList(),
    val externalBrowser: List<String> = emptyList(),
    val inAppBrowser: List<String> = emptyList(),
    val sharedCookie: List<String> = emptyList(),
    val allowListSubdomains: List<String> = emptyList()
)

/**
 * Push is disabled unless the file enables it.
 */
@Serializable
data class Push(val enabled: Boolean = false, val senderId: String = "")

/**
 * Used when the file gives no branding or leaves out one of the colors.
 */
@Serializable
data class Branding(val primaryColor: String = "#0B5CAB", val backgroundColor: String = "#FFFFFF")

/**
 * Both packageName and name are required for each entry.
 */
@Serializable
data class ServiceProviderApp(val packageName: String, val name: String)

@Serializable
data class IdentityProviderApp(val packageName: String, val name: String)
