/*
 * Holds a protobuf response with an optional error code, a repeated list of update items, a
 * product id and a product max version, and converts it to and from bytes through the companion
 * ADAPTER. encodedSize and encode go through tags 1 to 4 in the same order with the same adapters
 * and then the kept unknown bytes, so the computed size matches the bytes written. decode builds a
 * new immutable instance from a reader, and redact returns a copy with the nested items redacted.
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
 * Every field is optional: absent scalars stay null and an absent item list is empty, while
 * unknownFields keeps the bytes of tags this class does not read.
 */
class CheckUpdateConfigResponse(
    @field:WireField(
        tag = 1,
        adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#INT32"
    )
    val error_code: Int? = null,
    @field:WireField(
        tag = 2,
        adapter = "com.oplus.nearx.cloudconfig.bean.UpdateConfigItem#ADAPTER",
        label = WireField.Label.REPEATED
    )
    val item_list: List<UpdateConfigItem> = emptyList(),
    @field:WireField(
        tag = 3,
        adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#STRING"
    )
    val product_id: String? = null,
    @field:WireField(
        tag = 4,
        adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#INT32"
    )
    val product_max_version: Int? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<CheckUpdateConfigResponse, Nothing>(ADAPTER, unknownFields) {

    /**
     * Hidden from Kotlin callers and always throws AssertionError; copy is the way to change a
     * field.
     */
    @Deprecated(message = "Shouldn't be used in Kotlin", level = DeprecationLevel.HIDDEN)
    override fun newBuilder(): Nothing = throw AssertionError()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CheckUpdateConfigResponse) return false
        // Unknown-field bytes are compared too, so responses that differ only in unrecognised tags
        // are unequal.
        return unknownFields() == other.unknownFields()
                && error_code == other.error_code
                && item_list == other.item_list
                && product_id == other.product_id
                && product_max_version == other.product_max_version
    }

    override fun hashCode(): Int {
        var result = hashCode
        // 0 in the cached hashCode field means not yet computed; with every field null or empty
        // the result is ((0*37+1)*37+0)*37+0 = 1369, since an empty list hashes to 1.
        if (result == 0) {
            result = (error_code?.hashCode() ?: 0)
            result = result * 37 + item_list.hashCode()
            result = result * 37 + (product_id?.hashCode() ?: 0)
            result = result * 37 + (product_max_version?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    /**
     * Only null scalars and an empty list are skipped, so a response holding just error_code 0
     * still prints CheckUpdateConfigResponse{error_code=0}.
     */
    override fun toString(): String = ArrayList<String>().apply {
        if (error_code != null) add("error_code=$error_code")
        if (item_list.isNotEmpty()) add("item_list=$item_list")
        if (product_id != null) add("product_id=$product_id")
        if (product_max_version != null) add("product_max_version=$product_max_version")
    }.joinToString(
        separator = ", ",
        prefix = "CheckUpdateConfigResponse{",
        postfix = "}"
    )

    /**
     * Each argument defaults to the current value, so copy(error_code = null) keeps the items,
     * product id, max version and unknown bytes.
     */
    fun copy(
        error_code: Int? = this.error_code,
        item_list: List<UpdateConfigItem> = this.item_list,
        product_id: String? = this.product_id,
        product_max_version: Int? = this.product_max_version,
        unknownFields: ByteString = this.unknownFields()
    ): CheckUpdateConfigResponse =
        CheckUpdateConfigResponse(error_code, item_list, product_id, product_max_version, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CheckUpdateConfigResponse> = object :
            ProtoAdapter<CheckUpdateConfigResponse>(
                FieldEncoding.LENGTH_DELIMITED,
                javaClass
            ) {
            override fun encodedSize(value: CheckUpdateConfigResponse): Int {
                var size = value.unknownFields().size
                size += INT32.encodedSizeWithTag(1, value.error_code)
                size += UpdateConfigItem.ADAPTER.asRepeated().encodedSizeWithTag(2, value.item_list)
                size += STRING.encodedSizeWithTag(3, value.product_id)
                size += INT32.encodedSizeWithTag(4, value.product_max_version)
                return size
            }

            override fun encode(writer: ProtoWriter, value: CheckUpdateConfigResponse) {
                INT32.encodeWithTag(writer, 1, value.error_code)
                UpdateConfigItem.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.item_list)
                STRING.encodeWithTag(writer, 3, value.product_id)
                INT32.encodeWithTag(writer, 4, value.product_max_version)
                // Unknown bytes go last, so fields this class does not model survive a decode and
                // re-encode.
                writer.writeBytes(value.unknownFields())
            }

            override fun decode(reader: ProtoReader): CheckUpdateConfigResponse {
                var error_code: Int? = null
                val item_list = mutableListOf<UpdateConfigItem>()
                var product_id: String? = null
                var product_max_version: Int? = null
                // The block runs once per field read, and its result becomes the unknown-field
                // bytes; a scalar tag that appears more than once keeps the last value read.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> error_code = INT32.decode(reader)
                        // Each tag 2 field decodes one UpdateConfigItem and appends it, keeping
                        // wire order.
                        2 -> item_list.add(
                            UpdateConfigItem.ADAPTER.decode(reader)
                        )
                        3 -> product_id = STRING.decode(reader)
                        4 -> product_max_version = INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return CheckUpdateConfigResponse(
                    error_code = error_code,
                    item_list = item_list,
                    product_id = product_id,
                    product_max_version = product_max_version,
                    unknownFields = unknownFields
                )
            }

            // Only item_list is redacted, element by element, and unknown bytes are cleared;
            // error_code, product_id and product_max_version are copied unchanged.
            override fun redact(value: CheckUpdateConfigResponse): CheckUpdateConfigResponse =
                value.copy(
                    item_list = value.item_list.redactElements(UpdateConfigItem.ADAPTER),
                    unknownFields = ByteString.EMPTY
                )
        }
    }
}
