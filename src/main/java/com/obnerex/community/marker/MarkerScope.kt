package com.obnerex.community.marker

/**
 * Records markers: single points (mark, markWarn, markError) and spans (start, then end or
 * endError).
 */
interface MarkerScope<T> {
    suspend fun mark(marker: T, block: MarkerBlock = {})
    suspend fun markWarn(marker: T, block: MarkerBlock = {})
    suspend fun markError(marker: T, block: MarkerBlock = {})
    suspend fun start(marker: T, mode: StartMode = StartMode.Always, block: MarkerBlock = {})
    suspend fun end(marker: T, block: MarkerBlock = {}): End
    suspend fun endError(marker: T, block: MarkerBlock = {}): End
    fun isStarted(marker: T): Boolean

    // The receiver forms take their block as a suspend lambda: with a plain MarkerBlock they would
    // have the same JVM signature as the forms above.
    suspend fun T.mark(block: suspend MarkerEventBuilder.() -> Unit = {}) =
        mark(this, MarkerEventBuilder().apply { block() }.asBlock())

    suspend fun T.start(mode: StartMode = StartMode.Always, block: suspend MarkerEventBuilder.() -> Unit = {}) =
        start(this, mode, MarkerEventBuilder().apply { block() }.asBlock())

    suspend fun T.endError(block: suspend MarkerEventBuilder.() -> Unit = {}): End =
        endError(this, MarkerEventBuilder().apply { block() }.asBlock())
}
