/*
 * Gives access to the app-wide marker scope.
 */
package com.obnerex.community.service

import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope

interface MarkerService {
    val markerScope: MarkerScope<GlobalMarker>
}
