/*
 * Packs the value and the current epoch-millisecond time into a JSON payload and hands it, with
 * "launch", to EventBuilder.
 */
package analytics

import org.json.JSONObject
import tracking.EventBuilder

/**
 * Builds a launch-source tracking event, e.g. app_cold_launch with value push, app_link or dp_link.
 */
object EventFactory {
    fun create(eventId: String, value: String): JSONObject =
        EventBuilder.buildEvent(eventId, "launch", JSONObject().put("value", value).put("timestamp", System.currentTimeMillis()))
}
