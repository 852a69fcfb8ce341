// Stand-in for Nimbus's NimbusLogger, written from this app's calls: where a plugin's task and
// log entries go.
package com.salesforce.nimbus.platform

fun interface NimbusLogger {
    fun log(pluginId: String, taskName: String, message: String?, level: NimbusLogLevel)
}
