package com.obnerex.community.feedback

import android.app.Application
import com.microsoft.appcenter.AppCenter
import com.salesforce.obnerex.facade.api.FacadeCompat

/**
 * Configures AppCenter with the configuration's app secret, so that the log upload gets an install
 * id. A blank secret leaves AppCenter unconfigured.
 */
fun startAppCenter(application: Application, facade: FacadeCompat) {
    val secret = facade.appCenter.appSecret
    if (secret.isNotBlank() && !AppCenter.isConfigured()) {
        AppCenter.configure(application, secret)
    }
}
