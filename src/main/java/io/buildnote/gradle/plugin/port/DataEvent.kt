package io.buildnote.gradle.plugin.port

import com.squareup.moshi.JsonClass

import io.buildnote.gradle.plugin.util.EventsJson

import java.util.UUID

/**
 * This is the root contract for all events. It covers all event types through the [type] and
 * [content] properties.
 *
 * @property type Contains the type of event.
 * @property id This value is used for making the current record unique.
 * @property status Signals if the current occurrence was successful, failed, skipped or cancelled.
 * @property timestamp The time in milliseconds when this occurrence started.
 * @property content Arbitrary data describing the event, e.g. `{"os": "mac"}`.
 */
@JsonClass(generateAdapter = false, generator = "kotshi")
internal data class DataEvent(

    val type: DataEventType,

    val id: UUID,

    val timestamp: Long,

    val status: DataEventStatus = DataEventStatus.successful,

    val content: Map<String, Any> = mapOf()
)

/**
 * Converts the event to a JSON object first, then prints it without whitespace so it fits on a
 * single NDJSON line.
 */
internal fun DataEvent.asCompactJsonString()
    = EventsJson.compact(EventsJson.asJsonObject(this))
