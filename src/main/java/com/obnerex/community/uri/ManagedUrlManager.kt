package com.obnerex.community.uri

import com.obnerex.community.data.Url
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.PlayPubServices
import com.salesforce.obnerex.facade.api.UrlManagementCompat
import java.net.URI

/**
 * Classes a URL by the URL management rules: the URL destinations stored through the developer
 * menu first, then the configuration's patterns, then the active site's domain and the allow-listed
 * subdomains (within the app); any other web URL opens in the external browser, and a URL of
 * another scheme (tel:, mailto:, an app's scheme) leaves through its intent.
 *
 * A pattern is a URL prefix or a host, where "*" stands for any run of characters.
 */
class ManagedUrlManager(
    private val urlManagement: () -> UrlManagementCompat = { AppServices.facade.urlManagement },
    private val storedUrls: () -> List<Url> = { PlayPubServices.database.urlQueries.getAll().executeAsList() },
    private val siteUrl: () -> String? = { AppServices.sites.active.value?.url }
) {

    fun resolve(uri: String): Location2 {
        val parsed = URI(uri)
        when (parsed.scheme?.lowercase()) {
            "http", "https" -> Unit
            "about", "data", "blob", "javascript", "file" -> return Location2.Managed.WithinApp(parsed)
            else -> return Location2.Managed.External(parsed)
        }

        storedUrls().firstOrNull { matches(it.value_, parsed) }
            ?.let { destination(it.destination, parsed) }
            ?.let { return it }

        val rules = urlManagement()
        return when {
            rules.sharedCookie.any { matches(it, parsed) } -> Location2.Managed.SharedCookie(parsed)
            rules.withinApp.any { matches(it, parsed) } -> Location2.Managed.WithinApp(parsed)
            rules.external.any { matches(it, parsed) } -> Location2.Managed.External(parsed)
            rules.externalBrowser.any { matches(it, parsed) } -> Location2.Managed.ExternalBrowser(parsed)
            rules.inAppBrowser.any { matches(it, parsed) } -> Location2.Managed.InAppBrowser(parsed)
            isSiteUrl(parsed, rules.allowListSubdomains) -> Location2.Managed.WithinApp(parsed)
            else -> Location2.Managed.ExternalBrowser(parsed)
        }
    }

    private fun isSiteUrl(uri: URI, allowListSubdomains: List<String>): Boolean {
        val site = siteUrl()?.let { URI.create(it) }
        return (site != null && (uri.host.equals(site.host, ignoreCase = true) || uri.checkSameDomain(site))) ||
            uri.checkAllowListSubdomain(allowListSubdomains)
    }

    companion object {
        /**
         * A stored destination is named after the [Location2.Managed] class it opens in.
         */
        internal fun destination(name: String, uri: URI): Location2? = when (name) {
            "WithinApp" -> Location2.Managed.WithinApp(uri)
            "External" -> Location2.Managed.External(uri)
            "ExternalBrowser" -> Location2.Managed.ExternalBrowser(uri)
            "InAppBrowser" -> Location2.Managed.InAppBrowser(uri)
            "SharedCookie" -> Location2.Managed.SharedCookie(uri)
            else -> null
        }

        internal fun matches(pattern: String, uri: URI): Boolean {
            if (pattern.isBlank()) return false
            val body = pattern.split("*").joinToString(".*") { Regex.escape(it) }
            // A pattern with a scheme is a URL prefix; one without is a host.
            return if (pattern.contains("://")) {
                Regex("^$body", RegexOption.IGNORE_CASE).containsMatchIn(uri.toString())
            } else {
                uri.host?.let { Regex(body, RegexOption.IGNORE_CASE).matches(it) } == true
            }
        }
    }
}
