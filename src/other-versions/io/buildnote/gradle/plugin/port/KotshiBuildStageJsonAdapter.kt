/*
 * Converts BuildStage values to and from JSON objects through Moshi, as a Kotshi named adapter.
 * Nested adapters for the UUID, status and category fields are created once from the Moshi
 * instance, while the Long and String fields are written and read directly. On writing, a non-null
 * value produces a fixed "type" discriminator followed by every field in a set order. On reading,
 * fields may come in any order: names are matched against a prebuilt options table, and each index
 * selects a branch. Every missing or null required field is gathered into one message and thrown
 * as a JsonDataException that includes the reader path.
 */
package io.buildnote.gradle.plugin.port

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.util.UUID
import se.ansman.kotshi.InternalKotshiApi
import se.ansman.kotshi.NamedJsonAdapter
import se.ansman.kotshi.appendNullableError

@InternalKotshiApi
@Suppress(
    "DEPRECATION",
    "PLATFORM_CLASS_MAPPED_TO_KOTLIN", "UNCHECKED_CAST", "RedundantExplicitType", "LocalVariableName",
    "REDUNDANT_PROJECTION", "RemoveRedundantBackticks"
)
internal class KotshiBuildStageJsonAdapter(moshi: Moshi) :
    NamedJsonAdapter<BuildStage>("KotshiJsonAdapter(BuildStage)") {
    /**
     * Looked up once, when the adapter is built, so each read and write reuses it; no qualifier
     * annotations are requested.
     */
    private val idAdapter: JsonAdapter<UUID> =
        moshi.adapter(UUID::class.java, emptySet(), "id")

    private val statusAdapter: JsonAdapter<DataEventStatus> =
        moshi.adapter(
            DataEventStatus::class.java,
            emptySet(),
            "status"
        )

    private val categoryAdapter: JsonAdapter<BuildStageCategory> =
        moshi.adapter(
            BuildStageCategory::class.java,
            emptySet(),
            "category"
        )

    /**
     * selectName returns a name's position in this list, so the order must match the branch
     * numbers in fromJson; for example "status" gives 3 and an unlisted name gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "timestamp",
        "name",
        "status",
        "startedAt",
        "completedAt",
        "duration",
        "category",
        "type"
    )

    override fun toJson(writer: JsonWriter, `value`: BuildStage?) {
        if (`value` == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        // The discriminator is the literal "build-stage" rather than anything taken from the
        // value, and fromJson reads it back and discards it.
        writer.name("type")
        writer.`value`("build-stage")
        writer.name("id")
        idAdapter.toJson(writer, `value`.id)
        writer.name("timestamp")
        writer.`value`(`value`.timestamp)
        writer.name("name")
        writer.`value`(`value`.name)
        writer.name("status")
        statusAdapter.toJson(writer, `value`.status)
        writer.name("startedAt")
        writer.`value`(`value`.startedAt)
        writer.name("completedAt")
        writer.`value`(`value`.completedAt)
        writer.name("duration")
        writer.`value`(`value`.duration)
        writer.name("category")
        categoryAdapter.toJson(writer, `value`.category)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): BuildStage? {
        // A JSON null is consumed and returned as a null BuildStage without opening an object.
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull()
        }
        var _id: UUID? = null
        // The Long fields carry separate IsSet flags because 0 is a valid value and cannot mark
        // absence; the reference fields use null for that instead.
        var _timestamp: Long = 0
        var _timestampIsSet = false
        var _name: String? = null
        var _status: DataEventStatus? = null
        var _startedAt: Long = 0
        var _startedAtIsSet = false
        var _completedAt: Long = 0
        var _completedAtIsSet = false
        var _duration: Long = 0
        var _durationIsSet = false
        var _category: BuildStageCategory? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key appears twice, the later value overwrites the earlier one.
            when (reader.selectName(options)) {
                0 -> {
                    // A null result from the nested adapter is left in place and reported by the
                    // checks after the loop.
                    _id = idAdapter.fromJson(reader)
                }

                1 -> {
                    // An explicit JSON null for a primitive field is skipped and its flag stays
                    // false, so the field is later reported as missing; continue moves on to the
                    // next name.
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                        continue
                    }
                    _timestamp = reader.nextLong()
                    _timestampIsSet = true
                }

                2 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                        continue
                    }
                    _name = reader.nextString()
                }

                3 -> {
                    _status = statusAdapter.fromJson(reader)
                }

                4 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                        continue
                    }
                    _startedAt = reader.nextLong()
                    _startedAtIsSet = true
                }

                5 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                        continue
                    }
                    _completedAt = reader.nextLong()
                    _completedAtIsSet = true
                }

                6 -> {
                    if (reader.peek() == JsonReader.Token.NULL) {
                        reader.skipValue()
                        continue
                    }
                    _duration = reader.nextLong()
                    _durationIsSet = true
                }

                7 -> {
                    _category = categoryAdapter.fromJson(reader)
                }

                8 -> {
                    // `type` is a constant property set in the constructor.
                    reader.nextString() // and ignore it
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown fields are skipped rather than rejected, so extra properties in the
                    // input do not cause a failure.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The builder starts as null and is created by Kotshi's appendNullableError only at the
        // first missing field. If name and duration are both absent, one message lists both.
        var _exception: StringBuilder? = null
        if (_id == null) {
            _exception = _exception.appendNullableError("id")
        }
        if (!_timestampIsSet) {
            _exception = _exception.appendNullableError("timestamp")
        }
        if (_name == null) {
            _exception = _exception.appendNullableError("name")
        }
        if (_status == null) {
            _exception = _exception.appendNullableError("status")
        }
        if (!_startedAtIsSet) {
            _exception = _exception.appendNullableError("startedAt")
        }
        if (!_completedAtIsSet) {
            _exception = _exception.appendNullableError("completedAt")
        }
        if (!_durationIsSet) {
            _exception = _exception.appendNullableError("duration")
        }
        if (_category == null) {
            _exception = _exception.appendNullableError("category")
        }
        if (_exception != null) {
            // The path is appended once, after all missing fields are listed, so a single
            // exception reports every problem in the object.
            _exception.append(" (at path ").append(reader.path).append(')')
            throw JsonDataException(_exception.toString())
        }
        // None of these !! assertions can fail, because each null case has already led to the
        // throw above.
        return BuildStage(
            _id!!,
            _timestamp,
            _name!!,
            _status!!,
            _startedAt,
            _completedAt,
            _duration,
            _category!!
        )
    }
}
