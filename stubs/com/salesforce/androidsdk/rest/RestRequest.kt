// Stand-in for the sign-in SDK's RestRequest, written from this app's calls: a method and a path on
// the account's instance.
package com.salesforce.androidsdk.rest

class RestRequest(val method: RestMethod, val path: String) {
    enum class RestMethod { GET }
}
