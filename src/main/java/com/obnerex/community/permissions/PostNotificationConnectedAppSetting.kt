/*
 * Decides from the push settings in GlobalServices.facade whether post notifications get a
 * disclosure and which sources it names. The caller passes in the permission so that the
 * disclosure refers back to it.
 */
package com.obnerex.community.permissions

import android.content.Context
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.prominentdisclosures.DisclosureInfo
import com.obnerex.community.prominentdisclosures.DisclosureInfoImpl
import com.obnerex.community.prominentdisclosures.DisclosureSource
import java.util.EnumSet

/**
 * The connected app's push setting, as the configuration holds it: with neither Salesforce nor
 * Marketing Cloud push set up, post notifications are disabled and get no disclosure.
 */
class PostNotificationConnectedAppSetting {

    fun postNotificationDisabled(): Boolean =
        !GlobalServices.facade.salesforcePush.enabled && GlobalServices.facade.marketingCloudPushes.isEmpty()

    fun getDisclosureInfo(context: Context, permission: Permission): List<DisclosureInfo> {
        if (postNotificationDisabled()) {
            // An empty list, when it reaches ProminentDisclosureManager.show, makes the manager
            // run the system prompt at once without any screen.
            return emptyList()
        }
        // Any configured marketingCloudPushes entry adds that source, even when salesforcePush is
        // disabled.
        val sources = if (GlobalServices.facade.marketingCloudPushes.isNotEmpty()) {
            EnumSet.of(DisclosureSource.NIMBUS, DisclosureSource.MARKETING_CLOUD)
        } else {
            EnumSet.of(DisclosureSource.NIMBUS)
        }
        return listOf(
            DisclosureInfoImpl(
                permission,
                sources,
                R.string.pd_push_notification_header,
                listOf(context.getString(R.string.pd_push_notification_usage)),
                R.drawable.baseline_notifications_64
            )
        )
    }
}
