package com.obnerex.community.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obnerex.community.data.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.service.SessionManager
import com.obnerex.community.uri.Location2

/**
 * Opens the links the app leaves to a browser. Coming back from the browser continues the app
 * session.
 */
class CustomTabsManager(
    private val activity: Activity,
    private val sessionManager: SessionManager,
    private val logger: Logger,
    markerScope: MarkerScope<GlobalMarker>
) : DefaultLifecycleObserver, MarkerScope<GlobalMarker> by markerScope {

    private var isBrowserShown = false

    fun show(location: Location2.Managed) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(location.uri.toString()))
        try {
            activity.startActivity(intent)
            isBrowserShown = true
        } catch (e: ActivityNotFoundException) {
            logger.w("No browser could open ${location.uri}", e)
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        if (isBrowserShown) {
            isBrowserShown = false
            logger.i("Returned from the browser")
            sessionManager.update()
        }
    }
}
