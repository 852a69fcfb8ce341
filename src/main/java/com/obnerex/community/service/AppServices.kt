/*
 * Exposes many service interfaces through one global object, with each interface delegated by
 * Kotlin to an implementing object, so callers reach them all through AppServices.
 */
package com.obnerex.community.service

import com.obnerex.community.logging.LoggerService
import com.obnerex.community.sdk.AuthConfigService
import com.obnerex.community.update.VersionUpdateService

/**
 * Most interfaces forward to PlayPubServices; EulaService has no delegate and the object has no
 * body, so it relies on that interface's own default members.
 */
object AppServices :
    AppServicesApi by PublisherAppServicesBinder(PlayPubFacadeService, PlayPubSiteService),
    FacadeService by PlayPubServices,
    AndroidService by PlayPubServices,
    SiteService by PlayPubServices,
    NativeNavService by PlayPubServices,
    LoggerService by PlayPubServices,
    VersionUpdateService by PlayPubServices,
    AuthConfigService by PlayPubServices,
    EulaService,
    ActivityService by PlayPubActivityService,
    MarkerService by PlayPubServices,
    FeatureService by PlayPubServices,
    NetworkConnectivityService by PlayPubNetworkConnectivityService
