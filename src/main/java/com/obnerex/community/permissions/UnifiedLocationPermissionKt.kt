@file:JvmName("UnifiedLocationPermissionKt")

package com.obnerex.community.permissions

import androidx.lifecycle.LiveData
import com.obnerex.community.service.AppServices
import com.salesforce.obnerex.facade.api.UserPermissionCompat
import com.salesforce.obnerex.facade.api.UserPermissionTypeCompat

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
