package com.obnerex.community.uri

import java.net.URI

/**
 * The same URI with no query and no fragment.
 */
val URI.withoutQueryParams: URI
    get() = URI(scheme, authority, path, null, null)
