package com.obnerex.community.ailtn

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.data.Logger
import com.obnerex.community.scopes.AppScope
import java.util.UUID
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hands the recorded marker events to the page, which uploads them and answers through
 * ailtnUploadComplete(txnId) or ailtnUploadFailed.
 */
class AiltnSendLogsHandler(
    private val logger: Logger,
    private val activity: CommunitiesWebviewActivity,
    private val communityEventStoreManager: CommunityEventStoreManager,
) {

    /**
     * Sends the events awaiting upload to the first tab's WebView as
     * {"txnId": ..., "events": [...]}, in a window event named [PAYLOAD_EVENT]. Returns the
     * payload, or null when there was nothing to send.
     */
    suspend fun sendEventPayload(): String? = withContext(AppScope.coroutineContext) {
        val webView = activity.navigationPosition.first().engine.webView
        val txnId = UUID.randomUUID().toString()
        val events = communityEventStoreManager.take(txnId)
        if (events.isEmpty()) return@withContext null
        val payload = JSONObject()
            .put("txnId", txnId)
            .put("events", JSONArray(events.map { it.toJson() }))
            .toString()
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('$PAYLOAD_EVENT', { detail: $payload }));", null)
        logger.i("Sent ${events.size} AILTN events to the page with txnId $txnId")
        payload
    }

    /**
     * Forgets the events the page confirmed under [txnId]; on null (a failed upload) keeps every
     * unconfirmed event for the next send.
     */
    fun handlePayloadResponse(txnId: String?) {
        if (txnId != null) {
            communityEventStoreManager.confirm(txnId)
        } else {
            communityEventStoreManager.keepUnconfirmed()
        }
    }

    companion object {
        const val PAYLOAD_EVENT = "nativeAiltnEventPayload"
    }
}
