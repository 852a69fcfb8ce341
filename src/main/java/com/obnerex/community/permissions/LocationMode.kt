package com.obnerex.community.permissions

/**
 * Which location [UnifiedLocationPermission] asks for, from its facade entry.
 */
enum class LocationMode {
    /** The old "location" entry: coarse and fine. */
    Legacy,

    /** Coarse only. */
    Coarse,

    /** Coarse and fine. */
    Fine,
}
