package com.obnerex.community.activity

import androidx.annotation.MainThread
import com.obnerex.community.app.GlobalServices

/**
 * Kicks off the login process.
 */
@MainThread
internal fun CommunitiesWebviewActivity.loginAction(): () -> Unit = {
    GlobalServices.userManager.login(this)
}
