/*
 * Builds a build_stage DataEvent whose content holds the duration and a buildStage map of timing,
 * name and category.
 */
package io.buildnote.gradle.plugin.port

import java.util.UUID

import org.http4k.core.Uri

/**
 * Duration is completedAt minus startedAt, so 1500 and 1800 give 300. Null message or url pairs
 * are dropped by listOfNotNull, so those keys never appear.
 */
internal fun BuildStage(
    id: UUID,
    timestamp: Long,
    status: DataEventStatus,
    name: String,
    category: BuildStageCategory,
    startedAt: Long,
    completedAt: Long,
    message: String? = null,
    url: Uri? = null
) = DataEvent(
    type = DataEventType.build_stage,
    id = id,
    timestamp = timestamp,
    status = status,
    content = mapOf(
        "event" to mapOf(
            "duration" to completedAt - startedAt
        ),
        "buildStage" to listOfNotNull(
            "startedAt" to startedAt,
            "completedAt" to completedAt,
            "name" to name,
            "category" to category.name,
            message?.let { "message" to it },
            url?.let { "url" to it.toString() }
        ).toMap()
    )
)
