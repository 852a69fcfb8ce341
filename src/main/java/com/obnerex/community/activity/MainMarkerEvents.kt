/*
 * Builds marker event payloads. Two functions fill a builder they are given, while
 * communitySelectedEvent returns a block that a marker call runs later on its own builder.
 */
package com.obnerex.community.activity

import android.os.Build
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.MarkerBlock
import com.obnerex.community.marker.MarkerEventBuilder
import com.obnerex.community.model.User
import com.obnerex.community.service.Site
import com.salesforce.androidsdk.accounts.UserAccount
import org.json.JSONObject

fun appColdStartEvent(builder: MarkerEventBuilder) {
    builder.breadcrumb("The main activity was created")
    // The attributes hold the facade's version, the platform API level as a number and the device
    // model.
    builder.attributes(
        JSONObject()
            .put("appVersion", GlobalServices.facade.version)
            .put("osVersion", Build.VERSION.SDK_INT)
            .put("device", Build.MODEL)
    )
}

/**
 * Adds only a breadcrumb, with no attributes.
 */
fun nativeLoadEvent(builder: MarkerEventBuilder) {
    builder.breadcrumb("The native load started")
}

/**
 * The community the app shows, and whether a user is logged in to it.
 */
fun communitySelectedEvent(site: Site, account: UserAccount, user: User): MarkerBlock = {
    attributes(
        JSONObject()
            .put("siteId", site.id)
            .put("siteUrl", site.url)
            .put("appType", site.appType)
            .put("isLoggedIn", user is User.LoggedIn)
            .put("orgId", account.orgId)
    )
}
