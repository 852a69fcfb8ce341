package com.obnerex.community.permissions

import android.Manifest
import android.content.Context
import androidx.annotation.DrawableRes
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
 * Implementation of [BaseStandardPermission]. This permission can be one of 3 types:
 *
 * User Permission - Type (determined by eil settings)
 *
 *  1) No entry in facade - [UnifiedLocationPermission] should not be created.
 *  2) UserPermissionTypeCompat.COARSE_LOCATION - [LocationMode.Coarse]
 *  3) UserPermissionTypeCompat.FINE_LOCATION - [LocationMode.Fine]
 *  4) UserPermissionTypeCompat.LOCATION - [LocationMode.Legacy]
 *
 */
class UnifiedLocationPermission(
    private val userPermissionsCompat: List<UserPermissionCompat>,
    private val isMarketingCloudLocationEnabled: LiveData<Boolean>
) : BaseStandardPermission() {

    /**
     * We have to determine this from the presence of the facade so it can't be a val
     */
    override fun name(): List<String> = when (getLocationMode()) {
        // Fine mode requests coarse as well, as Android 12 and later expect, so the user can still
        // choose approximate location.
        LocationMode.Legacy, LocationMode.Fine -> listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        LocationMode.Coarse -> listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // Without a location entry the mode is null and nothing is requested; the factory builds a
        // NoOpPermission in that case.
        null -> emptyList()
    }

    override fun buildDisclosureInfo(context: Context): List<DisclosureInfo> {
        // Read once when the disclosures are built, not observed; a LiveData with no value yet
        // counts as disabled.
        val isMcEnabled = isMarketingCloudLocationEnabled.value ?: false

        return when (getLocationMode()) {
            LocationMode.Legacy, LocationMode.Fine ->
                listOf(coarseLocationDisclosureInfo(isMcEnabled), fineLocationDisclosureInfo(isMcEnabled))
            LocationMode.Coarse -> listOf(coarseLocationDisclosureInfo(isMcEnabled))
            null -> emptyList()
        }
    }

    /**
     * The coarse disclosure takes the coarse description first, then fine, then legacy, so in Fine
     * mode without a coarse entry it shows the fine entry's text.
     */
    private fun coarseLocationDisclosureInfo(isMcEnabled: Boolean) = buildMarketingCloudLocationDisclosureInfo(
        R.string.pd_coarse_location_header,
        R.string.pd_coarse_location_usage_marketing_cloud,
        R.string.pd_coarse_location_usage_default,
        userPermissionsCompat.coarseLocationUserPermissionUsageTextOrNull(),
        isMcEnabled
    )

    private fun fineLocationDisclosureInfo(isMcEnabled: Boolean) = buildMarketingCloudLocationDisclosureInfo(
        R.string.pd_fine_location_header,
        R.string.pd_fine_location_usage_marketing_cloud,
        R.string.pd_fine_location_usage_default,
        userPermissionsCompat.fineLocationUserPermissionUsageTextOrNull(),
        isMcEnabled
    )

    /**
     * @param isMcEnabled True iff Marketing Cloud location is enabled
     * @param userPermissionUsageText Description provided from eil - null if permission is missing
     *
     * Pick the proper description (screen usage text): the eil description, or, if it is empty, the Marketing Cloud
     * or default usage text.
     */
    private fun buildMarketingCloudLocationDisclosureInfo(
        headerText: Int,
        marketingCloudUsageText: Int,
        defaultUsageText: Int,
        userPermissionUsageText: String?,
        isMcEnabled: Boolean,
        @DrawableRes icon: Int = R.drawable.baseline_location_on_64
    ): DisclosureInfoImpl {
        val sources = if (isMcEnabled) {
            EnumSet.of(DisclosureSource.NIMBUS, DisclosureSource.MARKETING_CLOUD)
        } else {
            EnumSet.of(DisclosureSource.NIMBUS)
        }

        // A null description stays null in the usage list; the Marketing Cloud or default text
        // replaces only a description that is present but empty.
        val possiblePreprocessedUsageText = userPermissionUsageText?.let {
            if (isMcEnabled) {
                it.provideAlternativeIfEmpty(marketingCloudUsageText)
            } else {
                it.provideAlternativeIfEmpty(defaultUsageText)
            }
        }
        return DisclosureInfoImpl(
            this,
            sources,
            headerText,
            listOf(possiblePreprocessedUsageText),
            icon
        )
    }

    override fun facadeType(): UserPermissionCompat? = userPermissionsCompat.firstUnifiedLocationOrNull()

    // if this permission is present, this property contains the string resource for this permission.
    override val displayName = when (getLocationMode()) {
        // Computed once at construction, unlike name(), which re-reads the mode on each call; the
        // constructor list is already assigned by then.
        LocationMode.Legacy, LocationMode.Fine -> R.string.location_fine_permission
        LocationMode.Coarse -> R.string.location_coarse_permission
        null -> 0 // we will never access this property in these cases - no resource id exists for this permission
    }

    override fun code(): Int = 40000

    override fun onShouldShowRequestPermissionRationale() {
        // do nothing
    }

    private fun getLocationMode(): LocationMode? =
        when (facadeType()?.type) {
            UserPermissionTypeCompat.FINE_LOCATION -> LocationMode.Fine
            UserPermissionTypeCompat.COARSE_LOCATION -> LocationMode.Coarse
            UserPermissionTypeCompat.LOCATION -> LocationMode.Legacy
            else -> null
        }

}

/**
 * If Android location (Coarse and/or Fine) exists in our app permissions. Look at the list of user permissions and
 * determine if an entry for location exists.
 */
fun getUnifiedLocationPermissionIfPresentInFacade(
    isMarketingCloudLocationEnabled: LiveData<Boolean>,
    userPermissionCompat: List<UserPermissionCompat> = AppServices.facade.userPermissions
): Permission =
    if (userPermissionCompat.firstUnifiedLocationOrNull() != null) {
        // The check uses the same fine, coarse, legacy priority as
        // UnifiedLocationPermission.facadeType, so this permission is only built when it will have
        // a mode.
        UnifiedLocationPermission(userPermissionCompat, isMarketingCloudLocationEnabled)
    } else {
        // Callers always receive a Permission; with no location entry it is a NoOpPermission whose
        // grant does nothing.
        NoOpPermission()
    }

/**
 * Picks by type priority, not list position: for [COARSE, FINE] the FINE entry is returned.
 */
fun List<UserPermissionCompat>.firstUnifiedLocationOrNull(): UserPermissionCompat? =
    firstOrNull { it.type == UserPermissionTypeCompat.FINE_LOCATION }
        ?: firstOrNull { it.type == UserPermissionTypeCompat.COARSE_LOCATION }
        ?: firstOrNull { it.type == UserPermissionTypeCompat.LOCATION }

/**
 * @return Description of the location user permission. Prioritizes coarse, then fine, then legacy location.
 */
fun List<UserPermissionCompat>.coarseLocationUserPermissionUsageTextOrNull(): String? =
    (firstOrNull { it.type == UserPermissionTypeCompat.COARSE_LOCATION }
        ?: firstOrNull { it.type == UserPermissionTypeCompat.FINE_LOCATION }
        ?: firstOrNull { it.type == UserPermissionTypeCompat.LOCATION })
        ?.description

/**
 * @return Description of the location user permission. Prioritizes fine, then legacy location.
 */
fun List<UserPermissionCompat>.fineLocationUserPermissionUsageTextOrNull(): String? =
    (firstOrNull { it.type == UserPermissionTypeCompat.FINE_LOCATION }
        ?: firstOrNull { it.type == UserPermissionTypeCompat.LOCATION })
        ?.description
