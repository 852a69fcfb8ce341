// Stand-in for the sign-in SDK's SalesforceAnalyticsManager, written from this app's calls: the
// analytics of a signed-in account and the device attributes that go with its events.
package com.salesforce.androidsdk.analytics

import android.os.Build
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.analytics.model.DeviceAppAttributes

class SalesforceAnalyticsManager(val account: UserAccount) {

    companion object {
        @JvmStatic
        fun getDeviceAppAttributes(): DeviceAppAttributes? =
            DeviceAppAttributes(osName = "android", osVersion = Build.VERSION.RELEASE ?: "", deviceModel = Build.MODEL ?: "")
    }
}
