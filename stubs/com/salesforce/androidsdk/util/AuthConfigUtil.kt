// Stand-in for the sign-in SDK's AuthConfigUtil, written from this app's calls: the My Domain auth
// configuration of a login server.
package com.salesforce.androidsdk.util

object AuthConfigUtil {

    /**
     * The login server's single sign-on URLs.
     */
    class MyDomainAuthConfig(val ssoUrls: List<String>)
}
