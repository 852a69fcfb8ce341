// Stand-in for Nimbus's NimbusNativeService, written from this app's calls: a plugin's service
// with an optional enablement check and task logging through loggerDelegate (Android's log when
// there is none).
package com.salesforce.nimbus.platform

import android.util.Log

interface NimbusNativeService {
    var loggerDelegate: NimbusLogger?
    var enablementCheck: ((options: Map<String, Any>, callback: (EnablementCheckResult) -> Unit) -> Unit)?
    val pluginId: String
    val pluginVersion: String

    fun nimbusTaskStarted(taskName: String) = log(taskName, "Task started", NimbusLogLevel.INFO)

    fun nimbusTaskEnded(taskName: String, result: Any?, error: Throwable?) =
        if (error == null) {
            log(taskName, "Task ended${result?.let { ": $it" } ?: ""}", NimbusLogLevel.INFO)
        } else {
            log(taskName, "Task failed: ${error.message}", NimbusLogLevel.ERROR)
        }

    fun log(taskName: String, message: String?, level: NimbusLogLevel) {
        loggerDelegate?.log(pluginId, taskName, message, level) ?: Log.println(
            when (level) {
                NimbusLogLevel.DEBUG -> Log.DEBUG
                NimbusLogLevel.INFO -> Log.INFO
                NimbusLogLevel.WARN -> Log.WARN
                NimbusLogLevel.ERROR -> Log.ERROR
            },
            pluginId, "[$pluginVersion] $taskName: $message"
        )
    }

    /**
     * Enabled when there is no enablement check; otherwise the check's answer, which it must give
     * before it returns (no answer counts as not enabled).
     */
    fun serviceIsEnabled(options: Map<String, Any>): EnablementCheckResult {
        val check = enablementCheck ?: return EnablementCheckResult(true)
        var result: EnablementCheckResult? = null
        check(options) { result = it }
        return result ?: EnablementCheckResult(false, IllegalStateException("The enablement check did not answer"))
    }
}
