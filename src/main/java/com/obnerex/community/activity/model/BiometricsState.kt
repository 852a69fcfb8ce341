package com.obnerex.community.activity.model

/**
 * Whether the biometric lock covers the content.
 */
enum class BiometricsState {
    Visible,
    Gone
}
