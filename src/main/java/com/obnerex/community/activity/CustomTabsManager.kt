/*
 * Hands a managed location's URI to whatever app can view it, starting it from the activity the
 * class was built with. The class is also a lifecycle observer and gets its marker calls from the
 * given scope.
 */
package com.obnerex.community.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import com.obnerex.community.data.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.service.SessionManager
import com.obnerex.community.uri.Location2

/**
 * Opens the links the app leaves to a browser. Coming back from it, SessionManagerObserver's
 * onStart continues the app session.
 */
class CustomTabsManager(
    private val activity: Activity,
    sessionManager: SessionManager,
    private val logger: Logger,
    markerScope: MarkerScope<GlobalMarker>
) : DefaultLifecycleObserver, MarkerScope<GlobalMarker> by markerScope {

    fun show(location: Location2.Managed) {
        // The URI becomes an Android Uri through its string form. The intent names no package, so
        // the system picks the app that opens it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(location.uri.toString()))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            logger.w("No browser could open ${location.uri}", e)
        }
    }
}
