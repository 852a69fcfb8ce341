/*
 * Builds the app-wide marker scope on first use.
 */
package com.obnerex.community.service

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.GlobalMarkerScope
import com.obnerex.community.marker.MarkerScope

object PlayPubMarkerService : MarkerService {
    /**
     * The event store manager is passed as a lambda, so it is looked up when the scope needs it,
     * not when the scope is built.
     */
    override val markerScope: MarkerScope<GlobalMarker> by lazy { GlobalMarkerScope({ GlobalServices.communityEventStoreManager }) }
}
