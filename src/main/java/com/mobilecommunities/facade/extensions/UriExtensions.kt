package com.mobilecommunities.facade.extensions

import java.net.URI

/**
 * The login server of the community at this URL: the URL without query, fragment and trailing
 * slashes, and without its "/s" page path when [hasSlashS].
 */
fun URI.toLogin(hasSlashS: Boolean): URI {
    var path = (path ?: "").trimEnd('/')
    if (hasSlashS && path.endsWith("/s")) {
        path = path.removeSuffix("/s").trimEnd('/')
    }
    return URI(scheme, authority, path, null, null)
}
