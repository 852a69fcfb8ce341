package com.obnerex.community.security

import android.webkit.WebStorage
import android.webkit.WebViewDatabase
import com.obnerex.community.app.GlobalServices

object CommunitySecurity {

    /**
     * Drops what the web session left on the device: the pages' web storage and the saved HTTP
     * auth credentials.
     */
    fun cleanSession() {
        WebStorage.getInstance().deleteAllData()
        WebViewDatabase.getInstance(GlobalServices.application).clearHttpAuthUsernamePassword()
    }
}
