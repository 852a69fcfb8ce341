// Stand-in for the sign-in SDK's push receiver interface: the app hands one to the SDK manager,
// which passes each push message's data to it. PushMessaging stands in for the SDK's push service,
// which the device's push delivery calls with each message.
package com.salesforce.androidsdk.push

import com.salesforce.androidsdk.app.SalesforceSDKManager

interface PushNotificationInterface {
    fun onPushMessageReceived(data: Map<String, String>)
}

object PushMessaging {
    /** Hands a message's data to the app's receiver, if one is set. */
    fun onMessageReceived(data: Map<String, String>) {
        SalesforceSDKManager.INSTANCE.pushNotificationReceiver?.onPushMessageReceived(data)
    }
}
