/*
 * Defines a protobuf message with an optional string config code at tag 1 and an optional int32
 * version at tag 2. The companion ADAPTER sizes, writes and reads the wire form, and keeps
 * unrecognised tags as raw unknownFields bytes so that decoding and re-encoding preserves them.
 * copy takes the place of a builder.
 */
package com.oplus.nearx.cloudconfig.bean

import com.oplus.nearx.protobuff.wire.FieldEncoding
import com.oplus.nearx.protobuff.wire.Message
import com.oplus.nearx.protobuff.wire.ProtoAdapter
import com.oplus.nearx.protobuff.wire.ProtoReader
import com.oplus.nearx.protobuff.wire.ProtoWriter
import com.oplus.nearx.protobuff.wire.WireField
import okio.ByteString

/**
 * Protobuf message holding a config code and its version.
 */
class CheckUpdateConfigItem(
        @field:WireField(adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#STRING", tag = 1)
        val config_code: String? = null,
        @field:WireField(adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#INT32", tag = 2)
        val version: Int? = null,
        unknownFields: ByteString = ByteString.EMPTY
) : Message<CheckUpdateConfigItem, Nothing>(ADAPTER, unknownFields) {

    /**
     * The builder type is Nothing, so this always throws; build changed instances with copy
     * instead.
     */
    @Deprecated(level = DeprecationLevel.HIDDEN, message = "Shouldn't be used in Kotlin")
    override fun newBuilder(): Nothing = throw AssertionError()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CheckUpdateConfigItem) return false
        // Unknown-field bytes count toward equality, so two items with the same code and version
        // but different unread tags are not equal.
        return unknownFields() == other.unknownFields()
                && config_code == other.config_code
                && version == other.version
    }

    override fun hashCode(): Int {
        // The hash is cached in the inherited hashCode field, where 0 means not yet computed, so a
        // true hash of 0 is recomputed on every call. Example: a null code and version 3 give
        // 0*37+3 = 3.
        var result = hashCode
        if (result == 0) {
            result = config_code?.hashCode() ?: 0
            result = result * 37 + (version?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Null fields are left out, so an item with neither field prints as
        // CheckUpdateConfigItem{}.
        if (config_code != null) result.add("config_code=$config_code")
        if (version != null) result.add("version=$version")
        return result.joinToString(prefix = "CheckUpdateConfigItem{", separator = ", ", postfix = "}")
    }

    fun copy(
            config_code: String? = this.config_code,
            version: Int? = this.version,
            unknownFields: ByteString = this.unknownFields()
    ): CheckUpdateConfigItem = CheckUpdateConfigItem(config_code, version, unknownFields)

    companion object {
        @JvmField
        val ADAPTER = object : ProtoAdapter<CheckUpdateConfigItem>(
                FieldEncoding.LENGTH_DELIMITED,
                Companion.javaClass) {
            override fun encodedSize(value: CheckUpdateConfigItem): Int {
                return (STRING.encodedSizeWithTag(1, value.config_code)
                        + INT32.encodedSizeWithTag(2, value.version)
                        + value.unknownFields().sizeInBytes())
            }

            override fun encode(writer: ProtoWriter, value: CheckUpdateConfigItem) {
                STRING.encodeWithTag(writer, 1, value.config_code)
                INT32.encodeWithTag(writer, 2, value.version)
                // The raw unknown-field bytes are written after both known fields.
                writer.writeBytes(value.unknownFields())
            }

            override fun decode(reader: ProtoReader): CheckUpdateConfigItem {
                var config_code: String? = null
                var version: Int? = null
                // Fields may arrive in any order. A repeated tag overwrites the earlier value, and
                // a missing tag leaves its field null. Unmatched tags are gathered into the
                // returned unknownFields.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> config_code = ProtoAdapter.STRING.decode(reader)
                        2 -> version = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return CheckUpdateConfigItem(config_code, version, unknownFields)
            }

            // Keeps config_code and version, and drops only the unknown-field bytes.
            override fun redact(value: CheckUpdateConfigItem): CheckUpdateConfigItem = value.copy(
                    unknownFields = ByteString.EMPTY
            )
        }
    }
}
