/*
 * Reads and writes DataEventType as a JSON string, where the only known constant build_stage
 * appears as build-stage with a hyphen.
 */
package io.buildnote.gradle.plugin.port

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import se.ansman.kotshi.InternalKotshiApi
import se.ansman.kotshi.NamedJsonAdapter

@Suppress(
        "UNUSED_EXPRESSION",
        "UnusedVariable",
        "DEPRECATION",
        "KotlinRedundantDiagnosticSuppress"
)
@OptIn(ExperimentalStdlibApi::class)
@InternalKotshiApi
internal class KotshiDataEventTypeJsonAdapter : NamedJsonAdapter<DataEventType>("KotshiJsonAdapter(DataEventType)") {
  /**
   * The single option gives build-stage index 0; any other string makes selectString return -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("build-stage")

  override fun toJson(writer: JsonWriter, value: DataEventType?) {
    when(value) {
      null -> writer.nullValue()
      DataEventType.build_stage -> writer.value("build-stage")
    }
  }

  override fun fromJson(reader: JsonReader): DataEventType? {
    return if (reader.peek() == JsonReader.Token.NULL) {
      reader.nextNull<DataEventType>()
    } else {
      // A non-matching string, such as build_stage spelled with an underscore, is read by
      // nextString and reported with the reader path in a JsonDataException.
      when(reader.selectString(options)) {
        0 -> DataEventType.build_stage
        else -> throw JsonDataException("Expected one of [build-stage] but was ${reader.nextString()} at path ${reader.path}")
      }
    }
  }
}
