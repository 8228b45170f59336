/*
 * Holds a protobuf request with a repeated item list, a product id, a system condition and a
 * string-to-string map, and converts it to and from bytes through the companion ADAPTER.
 * encodedSize and encode go through tags 1 to 4 in the same order with the same adapters and then
 * the kept unknown bytes, so the computed size matches the bytes written. decode builds a new
 * immutable instance from a reader, and redact returns a copy with nested messages redacted and
 * unknown bytes dropped.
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
 * custom_params has no default, so every construction, decode included, must pass a map;
 * unknownFields keeps the bytes of tags this class does not read so that encode writes them back
 * out.
 */
class CheckUpdateConfigRequest(
    @field:WireField(
        tag = 1,
        adapter = "com.oplus.nearx.cloudconfig.bean.CheckUpdateConfigItem#ADAPTER",
        label = WireField.Label.REPEATED
    )
    val item_list: List<CheckUpdateConfigItem> = emptyList(),
    @field:WireField(
        tag = 2,
        adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#STRING"
    )
    val product_id: String? = null,
    @field:WireField(
        tag = 3,
        adapter = "com.oplus.nearx.cloudconfig.bean.SystemCondition#ADAPTER"
    )
    val system_condition: SystemCondition? = null,
    @field:WireField(
        tag = 4,
        keyAdapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#STRING",
        adapter = "com.oplus.nearx.protobuff.wire.ProtoAdapter#STRING"
    )
    val custom_params: Map<String, String>,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<CheckUpdateConfigRequest, Nothing>(ADAPTER, unknownFields) {

    /**
     * Hidden from Kotlin callers and always throws AssertionError; copy is the way to derive a
     * changed instance.
     */
    @Deprecated(message = "Shouldn't be used in Kotlin", level = DeprecationLevel.HIDDEN)
    override fun newBuilder(): Nothing = throw AssertionError()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CheckUpdateConfigRequest) return false
        // Unknown-field bytes take part in equality, so two requests with equal fields but
        // different unrecognised tags are not equal.
        return unknownFields() == other.unknownFields()
                && item_list == other.item_list
                && product_id == other.product_id
                && system_condition == other.system_condition
                && custom_params == other.custom_params
    }

    override fun hashCode(): Int {
        var result = hashCode
        // The inherited hashCode field caches the result, with 0 meaning not yet computed; a
        // default instance gives ((1*37+0)*37+0)*37+0 = 50653, since an empty list hashes to 1 and
        // an empty map to 0.
        if (result == 0) {
            result = item_list.hashCode()
            result = result * 37 + (product_id?.hashCode() ?: 0)
            result = result * 37 + (system_condition?.hashCode() ?: 0)
            result = result * 37 + custom_params.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * Null and empty fields are left out, so a request holding only product_id "p" prints as
     * CheckUpdateConfigRequest{product_id=p}.
     */
    override fun toString(): String = ArrayList<String>().apply {
        if (item_list.isNotEmpty()) add("item_list=$item_list")
        if (product_id != null) add("product_id=$product_id")
        if (system_condition != null) add("system_condition=$system_condition")
        if (custom_params.isNotEmpty()) add("custom_params=$custom_params")
    }.joinToString(
        separator = ", ",
        prefix = "CheckUpdateConfigRequest{",
        postfix = "}"
    )

    fun copy(
        item_list: List<CheckUpdateConfigItem> = this.item_list,
        product_id: String? = this.product_id,
        system_condition: SystemCondition? = this.system_condition,
        custom_params: Map<String, String> = this.custom_params,
        unknownFields: ByteString = this.unknownFields()
    ): CheckUpdateConfigRequest =
        CheckUpdateConfigRequest(item_list, product_id, system_condition, custom_params, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CheckUpdateConfigRequest> = object :
            ProtoAdapter<CheckUpdateConfigRequest>(
                FieldEncoding.LENGTH_DELIMITED,
                javaClass
            ) {
            // Built once per ADAPTER and shared by encodedSize, encode and decode, so all three
            // agree on how tag 4 entries are laid out.
            private val customParamsAdapter: ProtoAdapter<Map<String, String>> =
                ProtoAdapter.newMapAdapter(STRING, STRING)

            override fun encodedSize(value: CheckUpdateConfigRequest): Int {
                var size = value.unknownFields().size
                size += CheckUpdateConfigItem.ADAPTER.asRepeated().encodedSizeWithTag(1, value.item_list)
                size += STRING.encodedSizeWithTag(2, value.product_id)
                size += SystemCondition.ADAPTER.encodedSizeWithTag(3, value.system_condition)
                size += customParamsAdapter.encodedSizeWithTag(4, value.custom_params)
                return size
            }

            override fun encode(writer: ProtoWriter, value: CheckUpdateConfigRequest) {
                CheckUpdateConfigItem.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.item_list)
                STRING.encodeWithTag(writer, 2, value.product_id)
                SystemCondition.ADAPTER.encodeWithTag(writer, 3, value.system_condition)
                customParamsAdapter.encodeWithTag(writer, 4, value.custom_params)
                // Unknown bytes are appended after all known fields, so tags this class does not
                // model survive a decode and re-encode.
                writer.writeBytes(value.unknownFields())
            }

            override fun decode(reader: ProtoReader): CheckUpdateConfigRequest {
                val item_list = mutableListOf<CheckUpdateConfigItem>()
                var product_id: String? = null
                var system_condition: SystemCondition? = null
                val custom_params = mutableMapOf<String, String>()
                // The block runs once per field read, and its result becomes the message's
                // unknown-field bytes; tags other than 1 to 4 go to readUnknownField.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // Each tag 1 field decodes one item and appends it, so list order follows
                        // wire order.
                        1 -> item_list.add(
                            CheckUpdateConfigItem.ADAPTER.decode(reader)
                        )
                        // If tag 2 or 3 appears more than once, each read overwrites the earlier
                        // value and the last one wins.
                        2 -> product_id = STRING.decode(reader)
                        3 -> system_condition = SystemCondition.ADAPTER.decode(reader)
                        // Map entries accumulate across tag 4 fields, and a key seen again
                        // replaces its earlier value.
                        4 -> custom_params.putAll(customParamsAdapter.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return CheckUpdateConfigRequest(
                    item_list = item_list,
                    product_id = product_id,
                    system_condition = system_condition,
                    custom_params = custom_params,
                    unknownFields = unknownFields
                )
            }

            // Items and the system condition are redacted by their own adapters and unknown bytes
            // are cleared, while product_id and custom_params are copied unchanged.
            override fun redact(value: CheckUpdateConfigRequest): CheckUpdateConfigRequest = value.copy(
                item_list = value.item_list.redactElements(CheckUpdateConfigItem.ADAPTER),
                system_condition = value.system_condition?.let {
                    SystemCondition.ADAPTER.redact(
                        it
                    )
                },
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
