/*
 * Wraps an Intent, created only through from, to read a Parcelable extra by class on any API
 * level.
 */
package com.obnerex.community.compat

import android.content.Intent
import android.os.Build
import android.os.Parcelable

/**
 * Reads typed extras of an intent on every API level.
 */
class IntentCompat private constructor(private val intent: Intent) {

    fun <T : Parcelable> getParcelableExtra(name: String, clazz: Class<T>): T? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(name, clazz)
        } else {
            // Before API 33 the untyped getter is used, and a value of another class yields null
            // rather than a ClassCastException.
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>(name)?.let { if (clazz.isInstance(it)) clazz.cast(it) else null }
        }

    companion object {
        fun from(intent: Intent): IntentCompat = IntentCompat(intent)
    }
}
