/*
 * Collects the flow of login errors. Each error is logged first. Then, if the activity is not
 * finishing, it is shown in an AlertDialog. The dialog names the community, or the app when no
 * community URL is known, and gives the description or else the bare error code.
 */
package com.obnerex.community.activity

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.obnerex.community.R
import com.obnerex.community.activity.login.LoginError
import com.obnerex.community.app.GlobalServices
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each login error in a dialog over the login page.
 */
class LoginErrorCollector(private val activity: Activity) : FlowCollector<LoginError> {

    override suspend fun emit(value: LoginError) {
        GlobalServices.logger.w("The login failed: ${value.error} ${value.description ?: ""}")
        // A finishing activity gets no dialog, but the error has already been logged above.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.login_error_title)
            .setMessage(
                activity.getString(
                    R.string.login_error_message,
                    value.communityUrl ?: activity.getString(R.string.app_name),
                    value.description ?: value.error
                )
            )
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
