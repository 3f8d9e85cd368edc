/*
 * Build stage categories, written to JSON by the Kotshi adapter.
 */
package io.buildnote.gradle.plugin.port

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true, generator = "kotshi")
internal enum class BuildStageCategory {
    command
}
