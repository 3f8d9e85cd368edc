/*
 * Converts DataEvent to and from a JSON object, handing type, id, status and content to adapters
 * taken from Moshi and writing timestamp as a raw long. fromJson accepts keys in any order and
 * skips unknown ones. It throws one JsonDataException naming every missing required field among
 * type, id and timestamp. When status or content is absent or null, it builds the object through a
 * cached constructor, found by reflection, that takes a defaults bitmask.
 */
package io.buildnote.gradle.plugin.port

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import kotlin.jvm.internal.DefaultConstructorMarker
import se.ansman.kotshi.InternalKotshiApi
import se.ansman.kotshi.KotshiUtils.appendNullableError
import se.ansman.kotshi.NamedJsonAdapter
import java.lang.reflect.Constructor
import java.util.UUID

@Suppress(
        "UNUSED_EXPRESSION",
        "UnusedVariable",
        "DEPRECATION",
        "KotlinRedundantDiagnosticSuppress"
)
@InternalKotshiApi
internal class KotshiDataEventJsonAdapter(
  moshi: Moshi
) : NamedJsonAdapter<DataEvent>("KotshiJsonAdapter(DataEvent)") {
  private val typeAdapter: JsonAdapter<DataEventType> = moshi.adapter(DataEventType::class.java,
      emptySet(), "type")

  private val idAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(), "id")

  private val statusAdapter: JsonAdapter<DataEventStatus> =
      moshi.adapter(DataEventStatus::class.java, emptySet(), "status")

  private val contentAdapter: JsonAdapter<@JvmSuppressWildcards Map<String, Any>> =
      moshi.adapter<Map<String, Any>>(Types.newParameterizedType(Map::class.java, String::class.java,
      Any::class.java), emptySet(), "content")

  /**
   * selectName returns the index in this list, so in the when below type is 0 and content is 4,
   * and the two orders must stay in step.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "id", "timestamp",
      "status", "content")

  override fun toJson(writer: JsonWriter, value: DataEvent?) {
    if (value == null) {
      writer.nullValue()
    } else {
      writer.beginObject()
      writer.name("type")
      typeAdapter.toJson(writer, value.type)
      writer.name("id")
      idAdapter.toJson(writer, value.id)
      writer.name("timestamp")
      writer.value(value.timestamp)
      writer.name("status")
      statusAdapter.toJson(writer, value.status)
      writer.name("content")
      contentAdapter.toJson(writer, value.content)
      writer.endObject()
    }
  }

  override fun fromJson(reader: JsonReader): DataEvent? {
    if (reader.peek() == JsonReader.Token.NULL) {
      return reader.nextNull<DataEvent>()
    }
    var type: DataEventType? = null
    var id: UUID? = null
    // A primitive cannot be null, so this flag separates a missing timestamp from a real 0.
    var timestamp: Long = 0
    var timestamp_isSet: Boolean = false
    var status: DataEventStatus? = null
    var content: Map<String, Any>? = null
    // A cleared bit marks a defaulted parameter that was present in the JSON
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          type = typeAdapter.fromJson(reader)
        }
        1 -> {
          id = idAdapter.fromJson(reader)
        }
        2 -> {
          // A JSON null timestamp leaves the flag false, so it is reported as missing like an
          // absent key.
          if (reader.peek() == JsonReader.Token.NULL) {
            reader.skipValue()
          } else {
            timestamp = reader.nextLong()
            timestamp_isSet = true
          }
        }
        3 -> {
          // A JSON null status keeps bit 3 set, so the class default is used for it.
          status = statusAdapter.fromJson(reader)
          if (status != null) {
            mask0 = mask0 and 8.inv()
          }
        }
        4 -> {
          content = contentAdapter.fromJson(reader)
          if (content != null) {
            mask0 = mask0 and 16.inv()
          }
        }
      }
    }
    reader.endObject()
    var exception: StringBuilder? = null
    if (type == null) {
      exception = exception.appendNullableError("type")
    }
    if (id == null) {
      exception = exception.appendNullableError("id")
    }
    if (!timestamp_isSet) {
      exception = exception.appendNullableError("timestamp")
    }
    if (exception != null) {
      exception.append(" (at path ").append(reader.path).append(')')
      throw JsonDataException(exception.toString())
    }
    // Clearing bits 8 and 16 from -1 gives -25, so this branch means both status and content were
    // read as non-null and the plain constructor gets every value directly.
    return if (mask0 == -25) {
      @Suppress("UNCHECKED_CAST")
      DataEvent(type!!, id!!, timestamp, status!!, content!!)
    } else {
      // Otherwise the mask constructor runs; with content missing, mask0 is -9, bit 4 stays set
      // and content takes its default.
      val localConstructor: Constructor<DataEvent> = this.defaultConstructor ?: DataEvent::class.java.getDeclaredConstructor(
          DataEventType::class.java, UUID::class.java, Long::class.javaPrimitiveType,
          DataEventStatus::class.java, Map::class.java, Int::class.javaPrimitiveType,
          DefaultConstructorMarker::class.java).also {
            this.defaultConstructor = it
          }
      // The trailing null fills the DefaultConstructorMarker parameter.
      localConstructor.newInstance(type, id, timestamp, status, content, mask0, null)
    }
  }

  @Volatile
  private var defaultConstructor: Constructor<DataEvent>? = null
}
