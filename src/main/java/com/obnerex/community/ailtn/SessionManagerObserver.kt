package com.obnerex.community.ailtn

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obnerex.community.app.GlobalServices

/**
 * Drives the app session from an activity's lifecycle: update() as it comes to the foreground,
 * pause() as it goes to the background. Sessions ended before are purged first, since their
 * AppSession marker is recorded when they end, so each ended session is recorded once.
 */
class SessionManagerObserver : DefaultLifecycleObserver {
  override fun onStart(owner: LifecycleOwner) {
    GlobalServices.sessionManager.purgeInactive()
    GlobalServices.sessionManager.update()
  }

  override fun onStop(owner: LifecycleOwner) {
    GlobalServices.sessionManager.purgeInactive()
    GlobalServices.sessionManager.pause()
  }
}
