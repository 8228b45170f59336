/*
 * Wraps two callback-based JSON POST calls to the open-screen ad endpoints as suspend functions,
 * each resumed from either the success or the failure callback. reportAdOpen sends the plan and
 * channel ids and resolves to the response's success flag. A parse problem or a network error
 * gives false. fetchAdMetadata asks for ad details and maps the reply to an AdLoadState. It gives
 * Success with a SplashAdData built from the data object, Failure when data is missing, and
 * Loading for success=false, parse errors and network errors. Neither function passes these cases
 * to its caller as exceptions.
 */
package com.quatetec.platform.ad

import com.quatetec.common.log.AppLog
import com.quatetec.common.network.NetworkManager
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

object SplashAdRepository {

    /**
     * /local_life/open_screen/report
     * 上报开屏广告，返回 success 标志。
     */
    suspend fun reportAdOpen(data: SplashAdData): Boolean =
        suspendCancellableCoroutine { cont ->
            AppLog.instance.debug("SplashAdService", "doReport: start, planId=${data.planId}, channelId=${data.channelId}")
            // Only channelId and planId are taken from the passed data; no other SplashAdData
            // field is sent.
            val body = JSONObject().apply {
                put("channelId", data.channelId)
                put("planId", data.planId)
            }.toString()

            NetworkManager.postJson(
                path = "/local_life/open_screen/report",
                body = body,
                onSuccess = { responseBody ->
                    val success = runCatching {
                        // optBoolean gives false for a missing or non-boolean value, and
                        // runCatching turns an unreadable body or malformed JSON into false too.
                        // So the caller gets true only when the server reports success.
                        JSONObject(responseBody.string()).optBoolean("success")
                    }.getOrDefault(false)
                    AppLog.instance.debug("SplashAdService", "doReport: done, success=$success")
                    cont.resume(success)
                },
                onFailure = { e ->
                    AppLog.instance.error("SplashAdService", "doReport: network error: ${e.message}")
                    cont.resume(false)
                }
            )
        }

    /**
     * /local_life/open_screen/detail
     * 拉取广告元数据，返回 [AdLoadState]。
     */
    suspend fun fetchAdMetadata(): AdLoadState =
        suspendCancellableCoroutine { cont ->
            AppLog.instance.debug("SplashAdService", "fetchAdMetadata: request start")
            val body = JSONObject().apply {
                put("requestid", "")
                put("sessionld", "")
            }.toString()

            NetworkManager.postJson(
                path = "/local_life/open_screen/detail",
                body = body,
                onSuccess = { responseBody ->
                    val result = runCatching {
                        val json = JSONObject(responseBody.string())
                        if (!json.optBoolean("success")) {
                            AppLog.instance.info("SplashAdService", "fetchAdMetadata: response success=false")
                            // A reply with success=false resolves to Loading, not Failure; only a
                            // successful reply without a data object yields Failure.
                            return@runCatching AdLoadState.Loading
                        }
                        val data = json.optJSONObject("data") ?: return@runCatching AdLoadState.Failure
                        // optString turns missing string fields into empty strings and material is
                        // trimmed. An absent or empty adTrace becomes null, and isAdvertise,
                        // planStartTime and planEndTime fall back to 0 when absent or unparseable.
                        AdLoadState.Success(
                            SplashAdData(
                                material       = data.optString("material").trim(),
                                jumpType       = data.optString("jumpType"),
                                jumpLink       = data.optString("jumpLink"),
                                isAdvertise    = data.optInt("isAdvertise", 0),
                                merchantId     = data.optString("merchantId"),
                                channelId      = data.optString("channelId"),
                                planId         = data.optString("planId"),
                                adTrace        = data.optString("adTrace").ifEmpty { null },
                                planStartTime  = data.optLong("planStartTime", 0),
                                planEndTime    = data.optLong("planEndTime", 0)
                            )
                        )
                    }.getOrElse { e ->
                        AppLog.instance.error("SplashAdService", "fetchAdMetadata: parse error: ${e.message}")
                        // Parse errors, such as a body that is not JSON, also resolve to Loading,
                        // the same result as a network failure or a success=false reply.
                        AdLoadState.Loading
                    }
                    AppLog.instance.debug("SplashAdService", "fetchAdMetadata: done, result=${result::class.simpleName}")
                    cont.resume(result)
                },
                onFailure = { e ->
                    AppLog.instance.error("SplashAdService", "fetchAdMetadata: network error: ${e.message}")
                    cont.resume(AdLoadState.Loading)
                }
            )
        }
}
