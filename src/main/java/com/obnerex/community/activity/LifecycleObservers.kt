package com.obnerex.community.activity

import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.scopes.InstrumentationScope
import kotlinx.coroutines.launch

/**
 * Tells the sign-in SDK when the app comes to the foreground or goes to the background; a cold
 * start left before it finished is recorded as an error.
 */
class BackgroundForegroundObserver(
    markerScope: MarkerScope<GlobalMarker>
) : DefaultLifecycleObserver, MarkerScope<GlobalMarker> by markerScope {

    override fun onStart(owner: LifecycleOwner) {
        GlobalServices.sdkManager.onAppForegrounded()
    }

    override fun onStop(owner: LifecycleOwner) {
        GlobalServices.sdkManager.onAppBackgrounded()
        if (isStarted(GlobalMarker.AppColdStart)) {
            InstrumentationScope.launch {
                GlobalMarker.AppColdStart.endError { breadcrumb("The app was backgrounded before the community loaded") }
            }
        }
    }
}

/**
 * Recreates the activity when it comes back after a long time in the background, so the
 * community is loaded afresh.
 */
class RecreateAfterBackgroundObserver(
    private val activity: CommunitiesWebviewActivity,
    private val maxBackgroundMs: Long = 30 * 60 * 1000L
) : DefaultLifecycleObserver {

    private var backgroundedAt: Long? = null

    override fun onStart(owner: LifecycleOwner) {
        val since = backgroundedAt ?: return
        backgroundedAt = null
        if (SystemClock.elapsedRealtime() - since > maxBackgroundMs) {
            GlobalServices.logger.i("The app was in the background too long. Recreating the main activity.")
            activity.recreate()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        backgroundedAt = SystemClock.elapsedRealtime()
    }
}
