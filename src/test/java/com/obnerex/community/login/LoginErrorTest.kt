/*
 * Opens the login from the main activity's login action and feeds its WebView an OAuth redirect
 * whose fragment carries an error. It then reads the AlertDialog's message view, the account
 * manager and the activity's state. The helpers openLogin and callback are shared with the other
 * login tests in this package.
 */
package com.obnerex.community.login

import android.view.KeyEvent
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.idleUntil
import com.obnerex.community.launchMain
import com.obnerex.community.serveSite
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Login's failure paths: an error callback shows the error and stores nothing; back ends the login task. */
@RunWith(RobolectricTestRunner::class)
class LoginErrorTest {
    @Test fun errorCallbackShowsTheErrorAndBackEndsTheTask() {
        val site = serveSite()
        val login = openLogin(launchMain().get())
        // true means the WebViewClient took over the redirect; the plus signs in the description
        // come back as spaces in the message.
        assertTrue(callback(login, "error=access_denied&error_description=end-user+denied+authorization"))
        assertTrue(idleUntil { ShadowDialog.getLatestDialog() != null })
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.contains("end-user denied authorization"))
        assertNull(GlobalServices.sdkManager.getUserAccountManager().currentUser)
        assertNull(shadowOf(login).nextStartedActivity)
        // The login stays open behind the dialog until back is pressed.
        assertFalse(login.isFinishing)

        // The key is handled, so the call returns true, and the activity finishes.
        assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(login.isFinishing)
        site.shutdown()
    }
}
