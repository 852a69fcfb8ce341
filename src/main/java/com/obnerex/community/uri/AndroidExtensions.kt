package com.obnerex.community.uri

import android.net.Uri
import java.net.URI
import java.net.URL

/**
 * This method converts the java URI to Android Uri
 */
val URI.androidUri: Uri
    get() = Uri.parse(this.toString())

/**
 * This method converts the java URL to Android Uri
 */
val URL.androidUri: Uri
    get() = Uri.parse(this.toString())

/**
 * this method return the domain string form a URI
 */
fun URI.domain(): String? {
    val host = if (this.scheme == null && this.toString().isEmpty()) {
        null
    } else if (this.scheme == null) {
        URI.create("https://$path").authority
    } else {
        this.authority
    }?.takeIf { it.isNotEmpty() }

    host ?: return null

    val items = host.split(".")

    // A normal domain should have at least two parts after splitting
    // by ".". Primary domain and the top level domain, like
    // "google" and "com"
    if (items.size > 1) {
        // Only the last two labels are kept, e.g. "a.b.example.com" gives "example.com".
        val primary = items[items.size - 2]
        val secondary = items.last()

        // return a domain string, something like google.com
        return "$primary.$secondary"
    } else {
        // a host without any "." (e.g. "localhost") has no domain
        return null
    }
}

/**
 * This method check if the a URI matched the domain name of the source.
 * If they have the same domain name, return true. Otherwise, return false
 *
 * @param compare The URI being compared
 */
fun URI.checkSameDomain(compare: URI): Boolean {
    // False when either URI has no domain; case is ignored.
    return compare.domain()?.equals(domain(), ignoreCase = true) ?: false
}

/**
 * Returns true if the host matches one of the patterns, either exactly or,
 * for patterns starting with "*", by suffix.
 */
fun URI.checkAllowListSubdomain(patterns: List<String>?): Boolean {
    val host = this.host

    host ?: return false
    patterns ?: return false

    patterns.forEach { pattern ->
        if (pattern.startsWith("*").takeIf { it && !pattern.removePrefix("*").isBlank() } == true) {
            // "*.example.com" matches "a.example.com" but not "example.com".
            if (host.endsWith(pattern.removePrefix("*"))) {
                return true
            }
        } else {
            // Case-sensitive.
            if (host == pattern) {
                return true
            }
        }
    }

    return false
}
