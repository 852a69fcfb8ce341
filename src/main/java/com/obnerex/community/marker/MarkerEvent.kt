package com.obnerex.community.marker

import org.json.JSONArray
import org.json.JSONObject

typealias MarkerBlock = MarkerEventBuilder.() -> Unit

enum class MarkerLevel { Info, Warn, Error }

/**
 * Collects what a marker block adds to an event.
 */
class MarkerEventBuilder {
    internal val breadcrumbs = mutableListOf<String>()
    internal var attributesJson: JSONObject? = null
    internal var startTimeMs: Long? = null
    internal var endTimeMs: Long? = null

    fun breadcrumb(text: String) {
        breadcrumbs += text
    }

    fun attributes(json: JSONObject) {
        attributesJson = json
    }

    fun startTime(ms: Long) {
        startTimeMs = ms
    }

    fun endTime(ms: Long) {
        endTimeMs = ms
    }

    /** A block that adds what this builder holds to another one. */
    internal fun asBlock(): MarkerBlock = {
        breadcrumbs += this@MarkerEventBuilder.breadcrumbs
        this@MarkerEventBuilder.attributesJson?.let { attributes(it) }
        this@MarkerEventBuilder.startTimeMs?.let { startTime(it) }
        this@MarkerEventBuilder.endTimeMs?.let { endTime(it) }
    }
}

/**
 * A recorded marker: a point in time when [startTimeMs] equals [endTimeMs], else a span; a mark
 * given a start time and no end time has no end.
 */
data class MarkerEvent(
    val name: String,
    val level: MarkerLevel,
    val startTimeMs: Long,
    val endTimeMs: Long?,
    val breadcrumbs: List<String>,
    val attributes: JSONObject?,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("name", name)
        .put("level", level.name)
        .put("startTime", startTimeMs)
        .put("endTime", endTimeMs)
        .put("duration", duration)
        .put("breadcrumbs", JSONArray(breadcrumbs))
        .put("attributes", attributes ?: JSONObject())
}

val MarkerEvent.duration: Long get() = (endTimeMs ?: startTimeMs) - startTimeMs

/**
 * The result of ending a marker.
 */
sealed class End {
    class Marker(val event: MarkerEvent) : End()
    object NotStarted : End()
}
