package com.obnerex.community.json

import kotlinx.serialization.json.Json

/**
 * The app's shared JSON mapper.
 */
val mapper: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
