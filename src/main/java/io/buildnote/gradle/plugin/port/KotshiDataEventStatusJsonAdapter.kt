/*
 * Maps DataEventStatus constants to the JSON strings successful, failed, skipped and cancelled and
 * back, passing JSON null through as null in both directions.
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
internal class KotshiDataEventStatusJsonAdapter : NamedJsonAdapter<DataEventStatus>("KotshiJsonAdapter(DataEventStatus)")
        {
  /**
   * selectString returns the index in this list, which the when in fromJson maps to constants, so
   * the two orders must stay in step.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("successful", "failed", "skipped", "cancelled")

  override fun toJson(writer: JsonWriter, value: DataEventStatus?) {
    when(value) {
      null -> writer.nullValue()
      DataEventStatus.successful -> writer.value("successful")
      DataEventStatus.failed -> writer.value("failed")
      DataEventStatus.skipped -> writer.value("skipped")
      DataEventStatus.cancelled -> writer.value("cancelled")
    }
  }

  override fun fromJson(reader: JsonReader): DataEventStatus? {
    return if (reader.peek() == JsonReader.Token.NULL) {
      reader.nextNull<DataEventStatus>()
    } else {
      // An unmatched string yields -1 without being consumed, so the else branch reads it with
      // nextString to quote it in the error.
      when(reader.selectString(options)) {
        0 -> DataEventStatus.successful
        1 -> DataEventStatus.failed
        2 -> DataEventStatus.skipped
        3 -> DataEventStatus.cancelled
        else -> throw JsonDataException("Expected one of [successful, failed, skipped, cancelled] but was ${reader.nextString()} at path ${reader.path}")
      }
    }
  }
}
