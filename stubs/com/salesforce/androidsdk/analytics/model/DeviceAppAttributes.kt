// Stand-in for the sign-in SDK's DeviceAppAttributes, written from this app's calls: the device
// that analytics events come from.
package com.salesforce.androidsdk.analytics.model

import org.json.JSONObject

class DeviceAppAttributes(val osName: String, val osVersion: String, val deviceModel: String) {

    fun toJson(): JSONObject = JSONObject()
        .put("osName", osName)
        .put("osVersion", osVersion)
        .put("deviceModel", deviceModel)
}
