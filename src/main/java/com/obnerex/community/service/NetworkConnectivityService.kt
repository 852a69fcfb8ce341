/*
 * Gives access to the network connectivity tracker, built once for the app.
 */
package com.obnerex.community.service

import com.obnerex.community.ailtn.NetworkConnectivity
import com.obnerex.community.app.GlobalServices

interface NetworkConnectivityService {
    val networkConnectivity: NetworkConnectivity
}

object PlayPubNetworkConnectivityService : NetworkConnectivityService {
    /**
     * Created on first use with the application context, so the application must already be set by
     * then.
     */
    override val networkConnectivity: NetworkConnectivity by lazy { NetworkConnectivity(GlobalServices.application) }
}
