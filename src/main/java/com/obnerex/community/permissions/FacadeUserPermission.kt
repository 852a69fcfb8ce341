/*
 * Builds permissions from the configuration's user-permission entries. Each factory looks up its
 * entry by type and wraps it in a FacadeUserPermission with fixed Android names, a request code
 * and disclosure texts. When the entry is absent it returns a NoOpPermission instead, which the
 * after-login sequence passes over without any prompt.
 */
package com.obnerex.community.permissions

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.lifecycle.LiveData
import com.obnerex.community.R
import com.obnerex.community.app.provideAlternativeIfEmpty
import com.obnerex.community.prominentdisclosures.DisclosureInfo
import com.obnerex.community.prominentdisclosures.DisclosureInfoImpl
import com.obnerex.community.prominentdisclosures.DisclosureSource
import com.obnerex.community.service.AppServices
import com.salesforce.obnerex.facade.api.UserPermissionCompat
import com.salesforce.obnerex.facade.api.UserPermissionTypeCompat
import java.util.EnumSet

/**
 * Implementation of [BaseStandardPermission] for a permission the configuration lists: its
 * disclosure shows the configured description, or [defaultUsage] when that is empty.
 */
class FacadeUserPermission(
    private val userPermission: UserPermissionCompat,
    private val names: List<String>,
    private val code: Int,
    override val displayName: Int,
    private val header: Int,
    private val defaultUsage: Int,
    private val sources: EnumSet<DisclosureSource> = EnumSet.of(DisclosureSource.NIMBUS)
) : BaseStandardPermission() {

    /**
     * May be empty, as for background location below API 29. The base flow's all-granted check
     * then passes at once, so the permission reports granted without a prompt.
     */
    override fun name(): List<String> = names

    override fun code(): Int = code

    override fun facadeType(): UserPermissionCompat = userPermission

    /**
     * Always exactly one disclosure, so the manager never falls through to the prompt for lack of
     * one. The location icon is used only for BACKGROUND_LOCATION entries.
     */
    override fun buildDisclosureInfo(context: Context): List<DisclosureInfo> = listOf(
        DisclosureInfoImpl(
            this,
            sources,
            header,
            listOf(userPermission.description.provideAlternativeIfEmpty(defaultUsage)),
            if (userPermission.type == UserPermissionTypeCompat.BACKGROUND_LOCATION) {
                R.drawable.baseline_location_on_64
            } else {
                R.drawable.baseline_permission_64
            }
        )
    )

    override fun onShouldShowRequestPermissionRationale() {
        // do nothing
    }
}

/**
 * If the configuration lists a type twice, the first entry is used. Returns null when none is
 * listed.
 */
private fun facadeEntry(type: UserPermissionTypeCompat): UserPermissionCompat? =
    AppServices.facade.userPermissions.firstOrNull { it.type == type }

/**
 * Background location, asked after the foreground location. Below API 29 fine location covers the
 * background, so nothing is asked there.
 */
fun getBackgroundLocationPermissionIfPresentInFacade(isMarketingCloudLocationEnabled: LiveData<Boolean>): Permission =
    facadeEntry(UserPermissionTypeCompat.BACKGROUND_LOCATION)?.let {
        // A null LiveData value counts as disabled. The value is read only once here, so a later
        // change does not alter a permission that is already built.
        val isMcEnabled = isMarketingCloudLocationEnabled.value ?: false
        // With the flag on, both the usage text and the sources change, so the disclosure screen
        // shows its MARKETING_CLOUD source line.
        FacadeUserPermission(
            it,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION) else emptyList(),
            40001,
            R.string.location_background_permission,
            R.string.pd_background_location_header,
            if (isMcEnabled) R.string.pd_background_location_usage_marketing_cloud else R.string.pd_background_location_usage_default,
            if (isMcEnabled) EnumSet.of(DisclosureSource.NIMBUS, DisclosureSource.MARKETING_CLOUD) else EnumSet.of(DisclosureSource.NIMBUS)
        )
    } ?: NoOpPermission()

fun getCalendarPermissionIfPresentInFacade(): Permission =
    facadeEntry(UserPermissionTypeCompat.CALENDAR)?.let {
        // Reading and writing the calendar are asked in one request and disclosed together.
        FacadeUserPermission(
            it,
            listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
            40002,
            R.string.calendar_permission,
            R.string.pd_calendar_header,
            R.string.pd_calendar_usage_default
        )
    } ?: NoOpPermission()

fun getContactsPermissionIfPresentInFacade(): Permission =
    facadeEntry(UserPermissionTypeCompat.CONTACTS)?.let {
        FacadeUserPermission(
            it,
            listOf(Manifest.permission.READ_CONTACTS),
            40003,
            R.string.contacts_permission,
            R.string.pd_contacts_header,
            R.string.pd_contacts_usage_default
        )
    } ?: NoOpPermission()
