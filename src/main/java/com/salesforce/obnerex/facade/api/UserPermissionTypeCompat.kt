package com.salesforce.obnerex.facade.api

/**
 * The runtime permissions the configuration can ask for, each under its [key] in the file.
 */
enum class UserPermissionTypeCompat(val key: String) {
    LOCATION("location"),
    COARSE_LOCATION("coarseLocation"),
    FINE_LOCATION("fineLocation"),
    BACKGROUND_LOCATION("backgroundLocation"),
    CALENDAR("calendar"),
    CONTACTS("contacts"),
    BIOMETRICS("biometrics");

    companion object {
        fun fromKey(key: String): UserPermissionTypeCompat =
            requireNotNull(values().firstOrNull { it.key == key }) { "Unknown user permission: $key" }
    }
}
