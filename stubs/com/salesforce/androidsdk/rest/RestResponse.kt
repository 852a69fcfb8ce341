// Stand-in for the sign-in SDK's RestResponse, written from this app's calls: the HTTP status of an
// answered request.
package com.salesforce.androidsdk.rest

class RestResponse(val statusCode: Int)
