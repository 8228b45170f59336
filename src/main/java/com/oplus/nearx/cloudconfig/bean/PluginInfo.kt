/*
 * Holds one plugin record (name, md5 text, size and path) as an immutable protocol-buffer message.
 * Its fields map to tags 1 to 4, and any other tags are kept as raw unknown bytes. The companion
 * ADAPTER is its codec: encodedSize and encode go through the tags in order and then append the
 * unknown bytes, while decode fills local variables tag by tag and builds the record at the end.
 * All four fields are optional, so a null field is left out on the wire and in toString.
 */
package com.oplus.nearx.cloudconfig.bean

import com.oplus.nearx.protobuff.wire.FieldEncoding
import com.oplus.nearx.protobuff.wire.Message
import com.oplus.nearx.protobuff.wire.ProtoAdapter
import com.oplus.nearx.protobuff.wire.ProtoReader
import com.oplus.nearx.protobuff.wire.ProtoWriter
import com.oplus.nearx.protobuff.wire.WireField
import okio.ByteString

class PluginInfo(
    @field:WireField(
        tag = 1,
        adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#STRING"
    )
    val pluginName: String? = null,
    @field:WireField(
        tag = 2,
        adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#STRING"
    )
    val md5: String? = null,
    @field:WireField(
        tag = 3,
        adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#UINT64"
    )
    val size: Long? = null,
    @field:WireField(
        tag = 4,
        adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#STRING"
    )
    val path: String? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<PluginInfo, Void>(ADAPTER, unknownFields) {
    @Deprecated(
        level = DeprecationLevel.HIDDEN,
        message = "Shouldn't be used in Kotlin"
    )
    /**
     * Kotlin callers use copy instead, since this builder hook only throws AssertionError and is
     * hidden from Kotlin.
     */
    override fun newBuilder(): Void = throw AssertionError()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PluginInfo) return false
        // Unknown fields count toward equality, so two records with the same four values but
        // different extra tags are not equal.
        return unknownFields() == other.unknownFields()
                && pluginName == other.pluginName
                && md5 == other.md5
                && size == other.size
                && path == other.path
    }

    override fun hashCode(): Int {
        // The result is cached in the inherited hashCode field, where 0 means not yet computed, so
        // a record whose hash really is 0 is recomputed on each call. Unknown fields are left out
        // here, which still agrees with equals, because equal records hash alike.
        var result = hashCode
        if (result == 0) {
            result = pluginName?.hashCode() ?: 0
            result = result * 37 + (md5?.hashCode() ?: 0)
            // Example: with only pluginName set, whose hash is h, the result is ((h*37)*37)*37 =
            // h*50653.
            result = result * 37 + (size?.hashCode() ?: 0)
            result = result * 37 + (path?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Null fields are skipped, so a record with nothing set prints PluginInfo{}.
        if (pluginName != null) result += """pluginName=$pluginName"""
        if (md5 != null) result += """md5=$md5"""
        if (size != null) result += """size=$size"""
        if (path != null) result += """path=$path"""
        return result.joinToString(
            prefix = "PluginInfo{",
            separator = ", ",
            postfix = "}"
        )
    }

    fun copy(
        pluginName: String? = this.pluginName,
        md5: String? = this.md5,
        size: Long? = this.size,
        path: String? = this.path,
        unknownFields: ByteString = this.unknownFields()
    ): PluginInfo = PluginInfo(pluginName, md5, size, path, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PluginInfo> = object : ProtoAdapter<PluginInfo>(
            FieldEncoding.LENGTH_DELIMITED,
            javaClass
        ) {
            // This must match encode byte for byte: null fields add 0, and the unknown bytes add
            // their raw length.
            override fun encodedSize(value: PluginInfo): Int = ProtoAdapter.STRING.encodedSizeWithTag(
                1,
                value.pluginName
            ) + ProtoAdapter.STRING.encodedSizeWithTag(2, value.md5) + ProtoAdapter.UINT64.encodedSizeWithTag(
                3,
                value.size
            ) + ProtoAdapter.STRING.encodedSizeWithTag(4, value.path) + value.unknownFields().size

            override fun encode(writer: ProtoWriter, value: PluginInfo) {
                ProtoAdapter.STRING.encodeWithTag(writer, 1, value.pluginName)
                ProtoAdapter.STRING.encodeWithTag(writer, 2, value.md5)
                ProtoAdapter.UINT64.encodeWithTag(writer, 3, value.size)
                ProtoAdapter.STRING.encodeWithTag(writer, 4, value.path)
                // Unknown bytes are written after the known tags, so a decode then encode round
                // trip keeps fields this class does not model.
                writer.writeBytes(value.unknownFields())
            }

            // Redaction only drops the unknown fields; all four known values are kept.
            override fun redact(value: PluginInfo): PluginInfo = value.copy(
                unknownFields = ByteString.EMPTY)

            override fun decode(reader: ProtoReader): PluginInfo {
                var pluginName: String? = null
                var md5: String? = null
                var size: Long? = null
                var path: String? = null
                // The lambda runs once for each tag read, and a repeated tag overwrites the
                // earlier value, so the last one wins. Tags other than 1 to 4 go to skipField, and
                // the reader returns the unknown bytes for the new record.
                val unknownFields = reader.readUnknownFields { tag ->
                    when (tag) {
                        1 -> pluginName = ProtoAdapter.STRING.decode(reader)
                        2 -> md5 = ProtoAdapter.STRING.decode(reader)
                        3 -> size = ProtoAdapter.UINT64.decode(reader)
                        4 -> path = ProtoAdapter.STRING.decode(reader)
                        else -> skipField(reader, tag)
                    }
                }
                return PluginInfo(
                    pluginName,
                    md5,
                    size,
                    path,
                    unknownFields
                )
            }
        }
    }
}
