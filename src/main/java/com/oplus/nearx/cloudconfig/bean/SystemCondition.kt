/*
 * Holds a set of optional device and app attributes as a protobuf message and converts it to and
 * from the wire format. Values come in through the constructor or copy, or through ADAPTER.decode,
 * which reads tags 1 to 11 into locals and keeps every other tag as raw unknownFields bytes.
 * ADAPTER.encode and encodedSize walk the same eleven tags in order and add those bytes last.
 * equals compares unknownFields and all eleven fields, while hashCode hashes only the eleven
 * fields and caches the result in inherited Message state. Instances are immutable, so changes go
 * through copy, and redact drops only the unknown bytes.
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
 * Every field is nullable and defaults to null, meaning the attribute is unset. The tag numbers in
 * the WireField annotations identify each field on the wire, so renaming a property keeps encoded
 * data readable, but changing or reusing a tag does not. unknownFields carries the bytes of tags
 * this class does not know, so they survive a decode followed by an encode.
 */
class SystemCondition(
        @field:WireField(
                tag = 1,
                adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#STRING"
        )
        val package_name: String? = null,
        @field:WireField(
                tag = 2,
                adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#INT32"
        )
        val version_code: Int? = null,
        @field:WireField(
                tag = 3,
                adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#STRING"
        )
        val build_number: String? = null,
        @field:WireField(
                tag = 4,
                adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#STRING"
        )
        val channel_id: String? = null,
        @field:WireField(
                tag = 5,
                adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#STRING"
        )
        val platform_brand: String? = null,
        @field:WireField(
                tag = 6,
                adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#STRING"
        )
        val platform_os_version: String? = null,
        @field:WireField(
                tag = 7,
                adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#INT32"
        )
        val platform_android_version: Int? = null,
        @field:WireField(
                tag = 8,
                adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#STRING"
        )
        val model: String? = null,
        @field:WireField(
                tag = 9,
                adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#STRING"
        )
        val region_code: String? = null,
        @field:WireField(
        tag = 10,
        adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#INT32"
    )
    val adg_model: Int? = null,
        @field:WireField(
                tag = 11,
                adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#INT32"
        )
        val preview: Int? = null,
        unknownFields: ByteString = ByteString.EMPTY
) : Message<Nothing, Nothing>(ADAPTER, unknownFields) {

    // Both Message type parameters are Nothing, so there is no builder. This override exists only
    // to satisfy Message, is hidden from Kotlin callers, and throws AssertionError if it is
    // reached, for example from Java; use copy instead.
    @Deprecated(
            message = "Shouldn't be used in Kotlin",
            level = DeprecationLevel.HIDDEN
    )
    override fun newBuilder(): Nothing {
        throw AssertionError()
    }

    // Returns a new instance in which every parameter left out keeps this object's value, so
    // copy(model = "x") changes only model and keeps the same unknownFields bytes.
    fun copy(
            package_name: String? = this.package_name,
            version_code: Int? = this.version_code,
            build_number: String? = this.build_number,
            channel_id: String? = this.channel_id,
            platform_brand: String? = this.platform_brand,
            platform_os_version: String? = this.platform_os_version,
            platform_android_version: Int? = this.platform_android_version,
            model: String? = this.model,
            region_code: String? = this.region_code,
            adg_model: Int? = this.adg_model,
            preview: Int? = this.preview,
            unknownFields: ByteString = this.unknownFields()
    ): SystemCondition {
        return SystemCondition(
                package_name,
                version_code,
                build_number,
                channel_id,
                platform_brand,
                platform_os_version,
                platform_android_version,
                model,
                region_code,
                adg_model,
                preview,
                unknownFields
        )
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is SystemCondition) {
            return false
        }
        // Two instances are equal only if their unknown bytes also match, so a message decoded
        // with an extra unknown tag is not equal to one built from the same eleven values; a null
        // field equals only null. Because hashCode omits unknownFields, equal objects still have
        // equal hashes.
        return unknownFields() == other.unknownFields() && package_name == other.package_name && version_code == other.version_code && build_number == other.build_number && channel_id == other.channel_id && platform_brand == other.platform_brand && platform_os_version == other.platform_os_version && platform_android_version == other.platform_android_version && model == other.model && region_code == other.region_code && adg_model == other.adg_model && preview == other.preview
    }

    override fun hashCode(): Int {
        // cached in the inherited Message field; unknown fields are not part of the hash
        var result = super.hashCode
        // Zero means the hash has not been computed yet, so a message whose fields really hash to
        // 0 is rehashed on every call; since every field is a val, a cached value stays valid.
        if (result == 0) {
            result = package_name?.hashCode() ?: 0
            // Each step multiplies by 37 and adds the next field's hash, with null counting as 0
            // and Int overflow wrapping. For example, package_name null and version_code 2 give 2
            // here, and build_number null then gives 74. Field order is therefore part of the
            // result.
            result = result * 37 + (version_code?.hashCode() ?: 0)
            result = result * 37 + (build_number?.hashCode() ?: 0)
            result = result * 37 + (channel_id?.hashCode() ?: 0)
            result = result * 37 + (platform_brand?.hashCode() ?: 0)
            result = result * 37 + (platform_os_version?.hashCode() ?: 0)
            result = result * 37 + (platform_android_version?.hashCode() ?: 0)
            result = result * 37 + (model?.hashCode() ?: 0)
            result = result * 37 + (region_code?.hashCode() ?: 0)
            result = result * 37 + (adg_model?.hashCode() ?: 0)
            result = result * 37 + (preview?.hashCode() ?: 0)
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        // Lists only the non-null fields, in tag order. For example, package_name "a" and
        // version_code 3 give SystemCondition{package_name=a, version_code=3}, and with every
        // field null the result is SystemCondition{}. unknownFields never appears in the text.
        val result = ArrayList<String>()
        if (package_name != null) {
            result.add("package_name=$package_name")
        }
        if (version_code != null) {
            result.add("version_code=$version_code")
        }
        if (build_number != null) {
            result.add("build_number=$build_number")
        }
        if (channel_id != null) {
            result.add("channel_id=$channel_id")
        }
        if (platform_brand != null) {
            result.add("platform_brand=$platform_brand")
        }
        if (platform_os_version != null) {
            result.add("platform_os_version=$platform_os_version")
        }
        if (platform_android_version != null) {
            result.add("platform_android_version=$platform_android_version")
        }
        if (model != null) {
            result.add("model=$model")
        }
        if (region_code != null) {
            result.add("region_code=$region_code")
        }
        if (adg_model != null) {
            result.add("adg_model=$adg_model")
        }
        if (preview != null) {
            result.add("preview=$preview")
        }
        return result.joinToString(prefix = "SystemCondition{", separator = ", ", postfix = "}")
    }

    companion object {

        /**
         * This single shared adapter is handed to Message by the constructor and does the size,
         * decode, encode and redact work for this class. LENGTH_DELIMITED is the field encoding
         * used when this message is nested inside another.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<SystemCondition> =
                object : ProtoAdapter<SystemCondition>(
                        FieldEncoding.LENGTH_DELIMITED,
                        javaClass
                ) {
                    // Must stay in step with encode: it adds the same eleven tagged field sizes
                    // plus the raw length of unknownFields. A field added to one method but not
                    // the other gives a size that does not match the bytes written.
                    override fun encodedSize(value: SystemCondition): Int {
                        return ProtoAdapter.STRING.encodedSizeWithTag(1, value.package_name) + ProtoAdapter.INT32.encodedSizeWithTag(
                                2,
                                value.version_code
                        ) + ProtoAdapter.STRING.encodedSizeWithTag(
                                3,
                                value.build_number
                        ) + ProtoAdapter.STRING.encodedSizeWithTag(
                                4,
                                value.channel_id
                        ) + ProtoAdapter.STRING.encodedSizeWithTag(
                                5,
                                value.platform_brand
                        ) + ProtoAdapter.STRING.encodedSizeWithTag(
                                6,
                                value.platform_os_version
                        ) + ProtoAdapter.INT32.encodedSizeWithTag(
                                7,
                                value.platform_android_version
                        ) + ProtoAdapter.STRING.encodedSizeWithTag(
                                8,
                                value.model
                        ) + ProtoAdapter.STRING.encodedSizeWithTag(
                                9,
                                value.region_code
                        ) + ProtoAdapter.INT32.encodedSizeWithTag(
                                10,
                                value.adg_model
                        ) + ProtoAdapter.INT32.encodedSizeWithTag(11, value.preview) + value.unknownFields().size()
                    }

                    override fun decode(reader: ProtoReader): SystemCondition {
                        // The locals start as null so that tags absent from the input leave their
                        // fields unset instead of taking a default such as 0.
                        var package_name: String? = null
                        var version_code: Int? = null
                        var build_number: String? = null
                        var channel_id: String? = null
                        var platform_brand: String? = null
                        var platform_os_version: String? = null
                        var platform_android_version: Int? = null
                        var model: String? = null
                        var region_code: String? = null
                        var adg_model: Int? = null
                        var preview: Int? = null
                        // forEachTag runs the lambda once per field in the input and returns the
                        // bytes gathered by readUnknownField, which become unknownFields below. A
                        // tag that appears twice keeps the later value, because each branch simply
                        // assigns.
                        return reader.forEachTag { tag ->
                            when (tag) {
                                1 -> package_name = ProtoAdapter.STRING.decode(reader)
                                2 -> version_code = ProtoAdapter.INT32.decode(reader)
                                3 -> build_number = ProtoAdapter.STRING.decode(reader)
                                4 -> channel_id = ProtoAdapter.STRING.decode(reader)
                                5 -> platform_brand = ProtoAdapter.STRING.decode(reader)
                                6 -> platform_os_version = ProtoAdapter.STRING.decode(reader)
                                7 -> platform_android_version = ProtoAdapter.INT32.decode(reader)
                                8 -> model = ProtoAdapter.STRING.decode(reader)
                                9 -> region_code = ProtoAdapter.STRING.decode(reader)
                                10 -> adg_model = ProtoAdapter.INT32.decode(reader)
                                11 -> preview = ProtoAdapter.INT32.decode(reader)
                                else -> reader.readUnknownField(tag)
                            }
                        }.run {
                            // Here this is the ByteString returned by forEachTag, that is, the
                            // unknown fields gathered during the loop.
                            SystemCondition(
                                    package_name,
                                    version_code,
                                    build_number,
                                    channel_id,
                                    platform_brand,
                                    platform_os_version,
                                    platform_android_version,
                                    model,
                                    region_code,
                                    adg_model,
                                    preview,
                                    this
                            )
                        }
                    }

                    // Writes the known fields in tag order 1 to 11 and then the stored unknown
                    // bytes. A decoded message therefore re-encodes with its unknown tags after
                    // the known ones, not in their original positions.
                    override fun encode(writer: ProtoWriter, value: SystemCondition) {
                        ProtoAdapter.STRING.encodeWithTag(writer, 1, value.package_name)
                        ProtoAdapter.INT32.encodeWithTag(writer, 2, value.version_code)
                        ProtoAdapter.STRING.encodeWithTag(writer, 3, value.build_number)
                        ProtoAdapter.STRING.encodeWithTag(writer, 4, value.channel_id)
                        ProtoAdapter.STRING.encodeWithTag(writer, 5, value.platform_brand)
                        ProtoAdapter.STRING.encodeWithTag(writer, 6, value.platform_os_version)
                        ProtoAdapter.INT32.encodeWithTag(writer, 7, value.platform_android_version)
                        ProtoAdapter.STRING.encodeWithTag(writer, 8, value.model)
                        ProtoAdapter.STRING.encodeWithTag(writer, 9, value.region_code)
                        ProtoAdapter.INT32.encodeWithTag(writer, 10, value.adg_model)
                        ProtoAdapter.INT32.encodeWithTag(writer, 11, value.preview)
                        writer.writeBytes(value.unknownFields())
                    }

                    // Keeps all eleven known fields, because none of them is treated as sensitive
                    // here, and clears only unknownFields. The result equals the input whenever
                    // the input had no unknown bytes.
                    override fun redact(value: SystemCondition): SystemCondition {
                        return value.copy(unknownFields = ByteString.EMPTY)
                    }
                }
    }
}
