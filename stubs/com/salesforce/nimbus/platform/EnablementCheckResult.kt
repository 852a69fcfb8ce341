// Stand-in for Nimbus's EnablementCheckResult, written from this app's calls: whether a plugin's
// service may run, and why not.
package com.salesforce.nimbus.platform

data class EnablementCheckResult(val enabled: Boolean, val error: Throwable? = null)
