/*
 * Records single events at once through [mark] and its warn and error forms. It also records timed
 * markers that [start] keeps in a locked map until [end] or [endError] removes them. Each finished
 * event takes its times from the block's builder when set, otherwise from [now], and is added to
 * the store fetched at that moment.
 */
package com.obnerex.community.marker

import com.obnerex.community.ailtn.CommunityEventStoreManager

/**
 * The app's [MarkerScope]: keeps the started markers in memory and hands each finished event to
 * [store], where the AILTN upload reads it.
 */
class GlobalMarkerScope(
    private val store: () -> CommunityEventStoreManager,
    private val now: () -> Long = System::currentTimeMillis,
) : MarkerScope<GlobalMarker> {
    private class Started(val startTimeMs: Long, val builder: MarkerEventBuilder)

    private val started = mutableMapOf<GlobalMarker, Started>()

    override suspend fun mark(marker: GlobalMarker, block: MarkerBlock) = record(marker, MarkerLevel.Info, block)

    override suspend fun markWarn(marker: GlobalMarker, block: MarkerBlock) = record(marker, MarkerLevel.Warn, block)

    override suspend fun markError(marker: GlobalMarker, block: MarkerBlock) = record(marker, MarkerLevel.Error, block)

    override suspend fun start(marker: GlobalMarker, mode: StartMode, block: MarkerBlock) {
        val builder = MarkerEventBuilder().apply(block)
        synchronized(started) {
            if (mode == StartMode.IfNotStarted && marker in started) return
            // The builder is filled outside the lock. With IfNotStarted an existing entry keeps
            // its time and builder; with Always it is replaced.
            started[marker] = Started(builder.startTimeMs ?: now(), builder)
        }
    }

    override suspend fun end(marker: GlobalMarker, block: MarkerBlock): End = finish(marker, MarkerLevel.Info, block)

    override suspend fun endError(marker: GlobalMarker, block: MarkerBlock): End = finish(marker, MarkerLevel.Error, block)

    override fun isStarted(marker: GlobalMarker): Boolean = synchronized(started) { marker in started }

    private fun record(marker: GlobalMarker, level: MarkerLevel, block: MarkerBlock) {
        val builder = MarkerEventBuilder().apply(block)
        val time = now()
        // With neither time set, a clock of 5000 gives start and end 5000; a block that sets only
        // startTimeMs = 1000 gives start 1000 and no end.
        val end = builder.endTimeMs ?: time.takeIf { builder.startTimeMs == null }
        store().add(builder.toEvent(marker, level, builder.startTimeMs ?: time, end))
    }

    private fun finish(marker: GlobalMarker, level: MarkerLevel, block: MarkerBlock): End {
        val start = synchronized(started) { started.remove(marker) } ?: return End.NotStarted
        // The end block runs on the builder kept from start, so what both blocks add ends up in
        // one event.
        val builder = start.builder.apply(block)
        val event = builder.toEvent(marker, level, start.startTimeMs, builder.endTimeMs ?: now())
        store().add(event)
        return End.Marker(event)
    }

    private fun MarkerEventBuilder.toEvent(marker: GlobalMarker, level: MarkerLevel, startMs: Long, endMs: Long?) =
        MarkerEvent(marker.name, level, startMs, endMs, breadcrumbs.toList(), attributesJson)
}
