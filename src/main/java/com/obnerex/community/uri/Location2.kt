package com.obnerex.community.uri

import java.net.URI

/**
 * Where a URL that the WebView is about to open belongs.
 */
sealed class Location2 {
    /**
     * A frontdoor, SSO or mobileauthredirect URL: a session is being set up or refreshed.
     */
    object FrontDoor : Location2()

    /**
     * A URL classed by the URL management rules (or the logout URL).
     */
    sealed class Managed(val uri: URI) : Location2() {
        class Logout(uri: URI) : Managed(uri)
        class External(uri: URI) : Managed(uri)
        class ExternalBrowser(uri: URI) : Managed(uri)
        class InAppBrowser(uri: URI) : Managed(uri)
        class WithinApp(uri: URI) : Managed(uri)
        class SharedCookie(uri: URI) : Managed(uri)
    }
}
