package com.obnerex.community.webview

import android.webkit.WebView
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Notes an HTML page that the server answered with a 5xx status, and tells on the page's DOM ready
 * whether that page is an internal server error.
 */
class InternalServerErrorManager(
    private val scope: CoroutineScope,
    markerScope: MarkerScope<GlobalMarker>
) : MarkerScope<GlobalMarker> by markerScope {

    private val errorStatus = AtomicReference<Int?>(null)

    fun onHttpError(mimeType: String?, statusCode: Int?) {
        if (statusCode != null && statusCode in 500..599 && mimeType?.startsWith("text/html") == true) {
            errorStatus.set(statusCode)
            scope.launch {
                markError(GlobalMarker.CommunityLoad) { breadcrumb("The server answered HTTP $statusCode") }
            }
        }
    }

    /**
     * True once for each page that got an internal server error.
     */
    suspend fun onDomReady(view: WebView?): Boolean = errorStatus.getAndSet(null) != null
}
