// Stand-in for the Marketing Cloud SDK, which no registry serves: records the install, push and
// geofence push settings in preferences.
package com.obnerex.community.marketingcloud

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.permissions.Permission
import com.salesforce.obnerex.facade.api.FacadeCompat

/**
 * The Marketing Cloud push registration, kept on the device: the configured app it was installed
 * with, the contact key (the logged-in user's id), and whether push and geofence push are on.
 */
class MarketingCloudManager(
    private val application: Application,
    private val facade: FacadeCompat,
    private val logger: Logger
) {
    private val prefs by lazy { application.getSharedPreferences("marketing_cloud", Context.MODE_PRIVATE) }

    private var askedForLocationServices = false

    private val isInstalled: Boolean get() = prefs.getString(KEY_APP_ID, null) != null

    private val isLocationEnabled: Boolean get() = facade.marketingCloudPushes.any { it.locationEnabled }

    internal fun install() {
        val config = facade.marketingCloudPushes.firstOrNull() ?: return
        prefs.edit()
            .putString(KEY_APP_ID, config.appId)
            .putString(KEY_MID, config.mid)
            .putString(KEY_SERVER_URL, config.serverUrl)
            .putString(KEY_SENDER_ID, config.senderId)
            .apply()
        logger.i("Marketing Cloud installed for app ${config.appId}")
        updateContactKey()
    }

    fun updateContactKey() {
        if (!isInstalled) {
            return
        }
        val contactKey = GlobalServices.userManager.user.userId
        prefs.edit().putString(KEY_CONTACT_KEY, contactKey).apply()
        logger.i("Marketing Cloud contact key ${if (contactKey == null) "cleared" else "set"}")
    }

    fun enablePush() {
        if (facade.marketingCloudPushes.isEmpty()) {
            return
        }
        prefs.edit().putBoolean(KEY_PUSH_ENABLED, true).apply()
        logger.i("Marketing Cloud push enabled")
    }

    /**
     * Turns geofence push on once [permission] (the location) is held; when the device's location
     * is off, its settings are offered once (answered under request 50400).
     */
    fun registerForGeofencePushIfNeeded(permission: Permission, activity: Activity) {
        if (!isLocationEnabled || prefs.getBoolean(KEY_GEOFENCE_ENABLED, false)) {
            return
        }
        val names = permission.name()
        if (names.isEmpty() || names.any { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }) {
            logger.i("Geofence push waits for the location permission")
            return
        }
        if (!isDeviceLocationOn()) {
            if (!askedForLocationServices) {
                askedForLocationServices = true
                @Suppress("DEPRECATION")
                activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GEOFENCE_REQUEST_CODE)
            }
            return
        }
        enableGeofencePush()
    }

    fun enableGeofencePush() {
        if (!isDeviceLocationOn()) {
            logger.i("Geofence push stays off: the device location is off")
            return
        }
        prefs.edit().putBoolean(KEY_GEOFENCE_ENABLED, true).apply()
        logger.i("Marketing Cloud geofence push enabled")
    }

    private fun isDeviceLocationOn(): Boolean {
        val locationManager = application.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    companion object {
        const val GEOFENCE_REQUEST_CODE = 50400
        private const val KEY_APP_ID = "appId"
        private const val KEY_MID = "mid"
        private const val KEY_SERVER_URL = "serverUrl"
        private const val KEY_SENDER_ID = "senderId"
        private const val KEY_CONTACT_KEY = "contactKey"
        private const val KEY_PUSH_ENABLED = "pushEnabled"
        private const val KEY_GEOFENCE_ENABLED = "geofenceEnabled"
    }
}

/**
 * Sets Marketing Cloud up with the configuration's first push app.
 */
fun install(manager: MarketingCloudManager) {
    manager.install()
}
