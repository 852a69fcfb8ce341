package com.obnerex.community.webview

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

class WebkitManager {
    sealed class Version {
        data class Valid(val value: Int): Version()
        data class Invalid(val minVersion: Int, val version: Int?): Version()
    }

    private val version: MutableStateFlow<Version?> = MutableStateFlow(null)
    var minVersion: Int = 84
        internal set
    private var canSet: Boolean = true

    fun setVersion(value: Int) {
        // Versions below the minimum (and negative values) are invalid
        val version = when (value) {
            in 1 until minVersion, !in 0..Int.MAX_VALUE -> {
                // With minVersion 84, 83 gives Invalid(84, 83) and 84 gives Valid(84).
                Version.Invalid(minVersion, value)
            }
            else -> {
                Version.Valid(value)
            }
        }
        setVersion(version)
    }

    private fun setVersion(version: Version) {
        // Only the first version after construction or reset() is stored; later calls are ignored.
        if (canSet) {
            canSet = false
            this.version.value = version
        }
    }

    suspend fun getVersion(): Version {
        // Suspends until a version has been set, since the flow starts as null.
        return version.filterNotNull().first()
    }

    /**
     * Parses the agent string to determine the version number.
     * @param userAgent The string that can be used to identify the application
     */
    fun setVersionFromUserAgent(userAgent: String) {
        // Group 2 holds the digits after "Chrome/", matched in any case, and stops at the first
        // dot: "Chrome/120.0.6099" gives 120.
        val pattern = "(chrome/)+([\\d+]+)".toRegex(RegexOption.IGNORE_CASE)
        val matches = pattern.find(userAgent)
        val suffix = matches?.groupValues?.get(2)?.toIntOrNull()
        if (suffix != null) {
            setVersion(suffix)
        } else {
            setVersion(Version.Invalid(minVersion, null))
        }
    }

    /**
     * Allows the version to be updated after it's initialized by calling `setVersion` or
     * `setVersionFromUserAgent`.
     */
    fun reset() {
        canSet = true
    }
}
