/*
 * Gathers twelve service interfaces into one object that forwards each interface's calls to its
 * matching PlayPub delegate object, so one reference serves wherever any of these services is
 * needed.
 */
package com.obnerex.community.service

import com.obnerex.community.logging.LoggerService
import com.obnerex.community.sdk.AuthConfigService
import com.obnerex.community.update.VersionUpdateService

/**
 * Delegates are fixed here, so changing an implementation means editing its by clause.
 */
object PlayPubServices :
    FacadeService by PlayPubFacadeService,
    AndroidService by PlayPubAndroidService,
    SiteService by PlayPubSiteService,
    NativeNavService by PlayPubNativeNavService,
    LoggerService by PlayPubLoggerService,
    VersionUpdateService by PlayPubVersionUpdateService,
    DatabaseService by PlayPubDatabaseService,
    AuthConfigService by PlayPubAuthConfigService,
    EulaService by PlayPubEulaService,
    MarkerService by PlayPubMarkerService,
    FeatureService by PlayPubFeatureService,
    NetworkConnectivityService by PlayPubNetworkConnectivityService
