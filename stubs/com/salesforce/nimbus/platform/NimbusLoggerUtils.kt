// Stand-in for Nimbus's NimbusLoggerUtils, written from this app's calls.
package com.salesforce.nimbus.platform

import android.content.Context

object NimbusLoggerUtils {
    /**
     * The plugin's version: its package's implementation version, else the app's version name.
     */
    fun getPluginVersion(context: Context, pluginClass: Class<*>): String =
        pluginClass.`package`?.implementationVersion
            ?: runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
            ?: "unknown"
}
