/*
 * Persists, under one key in SharedPreferences, the last version a review was requested for. A
 * later request for that same version can then be ignored.
 */
package com.salesforce.nimbus.plugin.appreviewservice

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers the app version a review was last requested for.
 */
interface AppReviewDataStore {
    fun shouldIgnoreIfAlreadyRequestedForCurrentVersion(currentVersion: String): Boolean

    fun rememberCurrentVersion(currentVersion: String)
}

class AppReviewDataStoreImpl(private val preferences: SharedPreferences) : AppReviewDataStore {

    /**
     * True only when a stored version equals currentVersion exactly; with nothing stored the null
     * read never matches.
     */
    override fun shouldIgnoreIfAlreadyRequestedForCurrentVersion(currentVersion: String): Boolean =
        preferences.getString(KEY_REQUESTED_VERSION, null) == currentVersion

    override fun rememberCurrentVersion(currentVersion: String) {
        // Overwrites any earlier version; apply writes to disk asynchronously.
        preferences.edit().putString(KEY_REQUESTED_VERSION, currentVersion).apply()
    }

    private companion object {
        const val KEY_REQUESTED_VERSION = "requestedAppReviewVersion"
    }
}

/**
 * The app review plugin's store.
 */
fun getDatastore(context: Context): SharedPreferences =
    context.getSharedPreferences("AppReviewService", Context.MODE_PRIVATE)
