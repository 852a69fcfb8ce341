package com.obnerex.community.webview

import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.uri.Location2

/**
 * Decides which URLs leave the login WebView.
 */
class OverrideLoginUrlLoadingManager(private val activity: CommunitiesLoginActivity) {

    /**
     * A URL that the URL rules class as external (another app's scheme such as tel: or mailto:, or
     * a configured external pattern) opens outside and is dropped here. Every other URL, the login
     * server's and identity providers' pages and the OAuth callback among them, loads in the
     * WebView.
     */
    fun shouldOverrideUrlLoading(url: String?): Boolean {
        if (url.isNullOrEmpty() || url.startsWith(GlobalServices.facade.connectedApp.callbackUrl)) return false
        val action = url.getOverrideUrlLoadingAction(authConfig = null)
        val location = (action as? OverrideUrlLoadingAction.ShowLocation)?.location
        if (location !is Location2.Managed.External) return false
        GlobalServices.logger.i("The login page opened an external URL; it leaves the app: $url")
        activity.customTabsManager.show(location)
        return true
    }
}
