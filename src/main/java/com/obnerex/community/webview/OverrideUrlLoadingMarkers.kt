package com.obnerex.community.webview

import com.obnerex.community.marker.MarkerBlock
import com.obnerex.community.marker.MarkerEventBuilder
import com.obnerex.community.uri.Location2
import org.json.JSONObject

/**
 * Records the URL the WebView was about to open and what was done with it.
 */
fun MarkerEventBuilder.overrideUrlLoadingBlock(action: OverrideUrlLoadingAction, url: String?) {
    val actionName = when (action) {
        is OverrideUrlLoadingAction.ShowLocation -> when (val location = action.location) {
            Location2.FrontDoor -> "FrontDoor"
            is Location2.Managed -> location::class.java.simpleName
        }
        OverrideUrlLoadingAction.ShowErrorToast -> "ShowErrorToast"
    }
    breadcrumb("$actionName: $url")
    attributes(JSONObject().put("action", actionName).put("url", url))
}

/**
 * The frontdoor URL reached a logged-in user, so the session may be refreshed.
 */
fun sessionRefreshMarkerBlock(): MarkerBlock = {
    breadcrumb("A frontdoor URL was loaded for a logged-in user; checking API access before the session refresh.")
}
