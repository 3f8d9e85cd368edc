/*
 * Sets up one shared Moshi JSON instance for the build events. The custom adapter factory is added
 * to the builder before http4k appends its standard mappings, so Moshi asks it first for each
 * type. It answers only for the four event types and returns null for anything else, which lets
 * Moshi fall through to the mappings added later.
 */
package io.buildnote.gradle.plugin.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

import io.buildnote.gradle.plugin.port.BuildStageCategory
import io.buildnote.gradle.plugin.port.DataEvent
import io.buildnote.gradle.plugin.port.DataEventStatus
import io.buildnote.gradle.plugin.port.DataEventType
import io.buildnote.gradle.plugin.port.KotshiBuildStageCategoryJsonAdapter
import io.buildnote.gradle.plugin.port.KotshiDataEventJsonAdapter
import io.buildnote.gradle.plugin.port.KotshiDataEventStatusJsonAdapter
import io.buildnote.gradle.plugin.port.KotshiDataEventTypeJsonAdapter

import org.http4k.format.ConfigurableMoshi
import org.http4k.format.asConfigurable
import org.http4k.format.withStandardMappings

import se.ansman.kotshi.InternalKotshiApi

/**
 * The event JSON format: the committed Kotshi adapters for the event types, then http4k's standard
 * mappings (UUID among them) for the rest.
 */
@OptIn(InternalKotshiApi::class)
internal object EventsJson : ConfigurableMoshi(
    Moshi.Builder()
        .add(JsonAdapter.Factory { type, _, moshi ->
            when (type) {
                // The event adapter is the only one given the Moshi instance, so that it can look
                // up adapters for the values it holds; the enum adapters need none.
                DataEvent::class.java -> KotshiDataEventJsonAdapter(moshi)
                DataEventType::class.java -> KotshiDataEventTypeJsonAdapter()
                DataEventStatus::class.java -> KotshiDataEventStatusJsonAdapter()
                BuildStageCategory::class.java -> KotshiBuildStageCategoryJsonAdapter()
                else -> null
            }
        })
        .asConfigurable()
        .withStandardMappings()
        .done()
)
