/*
 * The one value the configuration's platform key accepts.
 */
package com.salesforce.mysalesforce.facade.api.yaml

import kotlinx.serialization.Serializable

@Serializable
enum class Platform {
    Android
}
