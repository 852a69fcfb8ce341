// Stand-in for the sign-in SDK's push receiver interface: the app hands one to the SDK manager,
// which passes each push message's data to it.
package com.salesforce.androidsdk.push

interface PushNotificationInterface {
    fun onPushMessageReceived(data: Map<String, String>)
}
