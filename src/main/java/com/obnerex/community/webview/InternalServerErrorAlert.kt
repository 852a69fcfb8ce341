/*
 * Shows one error dialog at a time for its activity, keeping the last dialog so that no new one
 * opens while it still shows.
 */
package com.obnerex.community.webview

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.obnerex.community.R

/**
 * Tells the user that the site could not serve the page.
 */
class InternalServerErrorAlert(private val activity: Activity) {
    private var dialog: AlertDialog? = null

    fun showAlertOnError() {
        // Also skipped once the activity is finishing, so no dialog opens over a closing activity.
        if (activity.isFinishing || dialog?.isShowing == true) return
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.internal_server_error_title)
            .setMessage(R.string.internal_server_error_message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
