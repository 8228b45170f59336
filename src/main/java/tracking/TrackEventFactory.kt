/*
 * Wraps a lifecycle event: eventName becomes eventId, eventGroup defaults to launch, and
 * properties hold only value and timestamp.
 */
package tracking

import org.json.JSONObject

/**
 * Builds a lifecycle tracking event, e.g. app_kill: {"eventId","eventGroup","properties":{value,timestamp}}.
 */
object TrackEventFactory {
    fun create(eventGroup: String = "launch", eventName: String, value: String = "", timestamp: Long): JSONObject =
        EventBuilder.buildEvent(eventName, eventGroup, JSONObject().put("value", value).put("timestamp", timestamp))
}
