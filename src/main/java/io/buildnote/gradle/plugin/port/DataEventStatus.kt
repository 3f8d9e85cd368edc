/*
 * Event outcomes; a DataEvent without one defaults to successful.
 */
package io.buildnote.gradle.plugin.port

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true, generator = "kotshi")
internal enum class DataEventStatus {
    successful,
    failed,
    skipped,
    cancelled
}
