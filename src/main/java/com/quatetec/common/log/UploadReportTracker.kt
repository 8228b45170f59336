/*
 * Builds one technical_report event describing how a log-retrieval upload ended and passes it to
 * EventTracker. Optional properties are left out when null or blank, except source, which falls
 * back to "unknown".
 */
package com.quatetec.common.log

import com.quatetec.common.track.EventTracker
import org.json.JSONObject

internal object UploadReportTracker {
    val instance get() = this

    fun reportUploadResult(
        source: String?,
        taskId: String?,
        retentionPolicy: Int?,
        result: String,
        reason: String?
    ) {
        val event = JSONObject().apply {
            put("eventId", "technical_report")
            put("eventGroup", "food_technical_buried_points")
            put("properties", JSONObject().apply {
                put("module", "client-log-retrieval")
                put("action", "upload-finished")
                put("source", source?.takeIf { it.isNotBlank() } ?: "unknown")
                if (!taskId.isNullOrBlank()) {
                    put("taskId", taskId)
                }
                // Only null omits the policy, so a value of 0 is still sent.
                if (retentionPolicy != null) {
                    put("retentionPolicy", retentionPolicy)
                }
                put("result", result)
                if (!reason.isNullOrBlank()) {
                    put("reason", reason)
                }
            })
        }
        EventTracker.track(event)
    }
}
