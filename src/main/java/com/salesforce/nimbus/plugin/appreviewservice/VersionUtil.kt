package com.salesforce.nimbus.plugin.appreviewservice

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

object VersionUtil {
    /**
     * The installed app's version name and version code, e.g. "1.2.0 (120)".
     */
    fun getCurrentAppVersion(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return "${info.versionName} (${PackageInfoCompat.getLongVersionCode(info)})"
    }
}
