/*
 * Event kinds; BuildStage always sets build_stage as type.
 */
package io.buildnote.gradle.plugin.port

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true, generator = "kotshi")
internal enum class DataEventType {
    build_stage
}
