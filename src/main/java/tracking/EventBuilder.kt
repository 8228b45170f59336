/*
 * Shapes tracking events as eventId, eventGroup and a properties object. Every status report goes
 * out under one fixed id and group, with the optional module, reason and extra fields folded into
 * properties.
 */
package tracking

import org.json.JSONObject

/**
 * Builds the tracking events handed to EventTracker: {"eventId","eventGroup","properties"}.
 * Result events are technical reports of one module's step, its status and, on failure, the reason.
 */
object EventBuilder {
    private const val TECHNICAL_EVENT = "technical_report"
    private const val TECHNICAL_GROUP = "food_technical_buried_points"

    fun buildEvent(eventId: String, eventGroup: String, properties: JSONObject): JSONObject =
        JSONObject().put("eventId", eventId).put("eventGroup", eventGroup).put("properties", properties)

    /**
     * This overload is chosen over the first when the third argument is a String or is left out.
     * Here event becomes the action, not the eventId.
     */
    fun buildEvent(event: String, status: String, message: String? = null, extra: JSONObject? = null): JSONObject =
        build(null, event, status, message, extra)

    fun buildResultEvent(
        module: String? = null,
        eventName: String,
        status: String,
        message: String? = null,
        extra: JSONObject? = null,
    ): JSONObject = build(module, eventName, status, message, extra)

    fun build(module: String?, action: String, status: String, message: String?, extra: JSONObject?): JSONObject {
        val properties = JSONObject()
        if (!module.isNullOrBlank()) properties.put("module", module)
        properties.put("action", action)
        properties.put("result", status)
        if (!message.isNullOrBlank()) properties.put("reason", message)
        // Extras are copied last, so an extra key such as result overwrites the value set above.
        // For example, module "" and message null leave only action, result and the extras.
        extra?.keys()?.forEach { key -> properties.put(key, extra.get(key)) }
        return buildEvent(TECHNICAL_EVENT, TECHNICAL_GROUP, properties)
    }
}
