/*
 * Moshi adapter that writes BuildStageCategory as its constant name, reads it back, and maps JSON
 * null to Kotlin null.
 */
package io.buildnote.gradle.plugin.port

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

import se.ansman.kotshi.InternalKotshiApi
import se.ansman.kotshi.NamedJsonAdapter

@InternalKotshiApi
internal class KotshiBuildStageCategoryJsonAdapter : NamedJsonAdapter<BuildStageCategory>("KotshiJsonAdapter(BuildStageCategory)") {
    /**
     * Index 0 of these options maps to command in fromJson.
     */
    private val options = JsonReader.Options.of("command")

    override fun toJson(writer: JsonWriter, value: BuildStageCategory?) {
        when(value) {
            null -> writer.nullValue()
            BuildStageCategory.command -> writer.value("command")
        }
    }

    override fun fromJson(reader: JsonReader): BuildStageCategory? {

        return if (reader.peek() == JsonReader.Token.NULL) {
            reader.nextNull<BuildStageCategory>()
        } else {
            // A matched string is consumed here; on a miss nothing is consumed, so nextString can
            // still read the bad value for the error.
            when(reader.selectString(options)) {
                0 -> BuildStageCategory.command
                else -> throw JsonDataException("Expected one of [command] but was " + reader.nextString() + " at path " + reader.path)
            }
        }
    }

}
