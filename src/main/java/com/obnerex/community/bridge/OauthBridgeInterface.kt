/*
 * Lets JavaScript in a WebView, under the name in jsName, start login, read credentials and log
 * out through the shared user manager. The activity is held weakly, so calls made after it is
 * collected skip the work that needs it, and cookie setting and logout run in coroutines rather
 * than on the calling thread.
 */
package com.obnerex.community.bridge

import android.webkit.JavascriptInterface
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.interfaces.JsInterface
import com.obnerex.community.model.AuthState
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

class OauthBridgeInterface(private val activity: WeakReference<CommunitiesWebviewActivity>) : JsInterface {
    companion object {
        private val waitPeriod = TimeUnit.SECONDS.toMillis(10)
        private val authRunning = AtomicBoolean(false)
    }

    override val jsName: String = "_communityCordovaBridge"

    @JavascriptInterface
    fun authenticate(): String {
        // Only NotLoggedIn starts the login flow; every other state refreshes cookies and
        // broadcasts instead.
        if (GlobalServices.userManager.authState == AuthState.NotLoggedIn) {
            GlobalServices.logger.i("Cordova has asked to log in - starting the login activity.")
            activity.get()?.let {
                GlobalServices.userManager.login(it)
            }
        } else {
            // Already logged in: set the cookies and broadcast the state in the background
            AppScope.launch {
                // activity.get() may be null here if the activity has been collected before the
                // coroutine runs.
                GlobalServices.cookieSetAndBroadcast.get(activity.get())
            }
        }
        // The same empty JSON object is returned from both branches, so JavaScript learns nothing
        // of the outcome from it.
        return "{}"
    }

    @JavascriptInterface
    fun getAuthCredentials(): String {
        GlobalServices.logger.i("Cordova has asked for auth credentials.")
        return GlobalServices.userManager.jsonCredentials.toString()
    }

    @JavascriptInterface
    fun logoutCurrentUser() {
        GlobalServices.logger.i("Cordova has asked to log out.")
        // Logout runs in BackgroundScope, so this returns to JavaScript before logout finishes.
        BackgroundScope.launch {
            activity.get()?.let {
                GlobalServices.userManager.logout(it)
            }
        }
    }
}
