package com.obnerex.community.ailtn

import com.obnerex.community.marker.MarkerEvent

/**
 * The recorded marker events awaiting upload by the page. Events handed to the page are held
 * under the transaction id they were sent with until the page confirms or fails the upload.
 */
class CommunityEventStoreManager {
    private val pending = mutableListOf<MarkerEvent>()
    private val sent = linkedMapOf<String, List<MarkerEvent>>()

    /** Every event not yet confirmed, the ones sent first. */
    val events: List<MarkerEvent> get() = synchronized(this) { sent.values.flatten() + pending }

    fun add(event: MarkerEvent) = synchronized(this) { pending += event }

    /** Moves the pending events under [txnId] and returns them. */
    fun take(txnId: String): List<MarkerEvent> = synchronized(this) {
        pending.toList().also {
            pending.clear()
            if (it.isNotEmpty()) sent[txnId] = it
        }
    }

    /** Forgets the events the page uploaded under [txnId]. */
    fun confirm(txnId: String) = synchronized(this) { sent.remove(txnId) }

    /** Puts every sent, unconfirmed event back to be sent again. */
    fun keepUnconfirmed() = synchronized(this) {
        pending.addAll(0, sent.values.flatten())
        sent.clear()
    }
}
