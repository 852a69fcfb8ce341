package com.obnerex.community.deeplink

import android.content.Intent
import com.obnerex.community.service.AppServices
import com.salesforce.obnerex.facade.api.FacadeCompat
import java.net.URI

/**
 * Recognises the deep links the app opens: a VIEW intent on a page of the active site or on one of
 * the configured deep-link patterns (same host, path under the pattern's path).
 */
class DeepLinkManager(private val facade: FacadeCompat) {

    /**
     * @return The page the intent links to, or null when it is no deep link of this app.
     */
    fun parse(intent: Intent?): URI? {
        if (intent?.action != Intent.ACTION_VIEW) return null
        val uri = intent.data?.toString()?.let { runCatching { URI(it) }.getOrNull() } ?: return null
        if (uri.scheme != "https" && uri.scheme != "http") return null

        val patterns = facade.deepLinkPatterns + listOfNotNull(AppServices.sites.active.value?.url)
        return uri.takeIf { patterns.any { pattern -> matches(uri, pattern) } }
    }

    private fun matches(uri: URI, pattern: String): Boolean {
        val patternUri = runCatching { URI(pattern) }.getOrNull() ?: return false
        return patternUri.host.equals(uri.host, ignoreCase = true) &&
            (uri.path ?: "").startsWith((patternUri.path ?: "").trimEnd('*'))
    }
}
