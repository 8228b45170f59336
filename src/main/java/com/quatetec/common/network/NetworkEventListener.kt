/*
 * Collects OkHttp call-lifecycle events into a single JSON object and, when a call fails, writes
 * that object to the error log and sends it as a technical failure event. Each callback passes an
 * event name and optional details to recordEvent, which stamps the event with System.nanoTime and
 * stores it under that name. callStart also writes the request URL and network state directly.
 * Only callFailed calls reportEvents, so successful calls are recorded but never reported, and
 * nothing clears the object between calls.
 */
package com.quatetec.common.network

import android.util.Log
import com.quatetec.common.log.AppLog
import com.quatetec.common.track.EventTracker
import com.quatetec.common.utils.AppContext
import com.quatetec.common.utils.NetworkUtils
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class NetworkEventListener: EventListener() {
    private val tag = "NetworkEventListener"

    /**
     * Keyed by event name, so a later event with the same name replaces the earlier one; entries
     * from earlier calls on the same listener stay until they are overwritten.
     */
    private val events = JSONObject()

    /**
     * The timestamps are raw nanoTime values that mean something only as differences; for example,
     * dnsEnd minus dnsStart is the DNS lookup time in nanoseconds. A null parameter value makes
     * JSONObject.put drop that key instead of storing null.
     */
    private fun recordEvent(name: String, vararg params: Pair<String, Any?>) {
        try {
            val nanoTime = System.nanoTime()
            val json = JSONObject()
            json.put("nanoTime", nanoTime)
            params.forEach {
                json.put(it.first, it.second)
            }
            events.put(name, json)
        } catch (e: Throwable) {

        }
    }

    /**
     * Copies every recorded entry, including requestUrl and getNetworkState, next to the fixed
     * properties, so the report always carries status FAILURE; any exception while logging or
     * tracking is swallowed.
     */
    private fun reportEvents() {
        try {
            AppLog.instance.error(tag, events.toString())
            val report = JSONObject()
            report.put("eventId", "technical_report")
            report.put("eventGroup", "food_technical_buried_points")

            val properties = JSONObject()
            properties.put("bizType", "qpon")
            properties.put("bizNode", "H5_UPGRADE")
            properties.put("logicNode", "EVENT_LISTENER")
            properties.put("status", "FAILURE")
            events.keys().forEach {
                properties.put(it, events.get(it))
            }
            report.put("properties", properties)
            EventTracker.track(report)
        } catch (e: Throwable) {
        }
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        try {
            // A null handshake leaves both values null, so the recorded event holds only its
            // timestamp.
            val version = handshake?.tlsVersion?.javaName
            val suite = handshake?.cipherSuite?.javaName
            recordEvent("secureConnectEnd", "tlsVersion" to version, "cipherSuite" to suite)
        } catch (e: Throwable) {

        }
    }

    override fun secureConnectStart(call: Call) {
        recordEvent("secureConnectStart")
    }

    override fun callFailed(call: Call, ioe: IOException) {
        try {
            // toString turns a missing message into the text "null" rather than a null value, so
            // the errorMessage key is kept.
            recordEvent(
                "callFailed",
                "errorType" to ioe.javaClass.simpleName,
                "errorMessage" to ioe.message.toString(),
                "errorStackTrace" to Log.getStackTraceString(ioe)
            )
        } catch (e: Throwable) {

        }
        // Runs outside the try, so the report is still sent even if recording the failure threw.
        reportEvents()
    }

    override fun callStart(call: Call) {
        try {
            val url = call.request().url.toString()
            events.put("requestUrl", url)
            // Stored directly without a timestamp, like requestUrl, because these describe the
            // call rather than a timed phase.
            events.put("getNetworkState", NetworkUtils.getNetworkInfo(AppContext.context))
            recordEvent("callStart")
        } catch (e: Throwable) {

        }
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        try {
            recordEvent(
                "connectEnd",
                "protocol" to protocol?.name,
                "proxyType" to proxy.type().name,
                "remoteAddress" to "${inetSocketAddress.hostName}:${inetSocketAddress.port}"
            )
        } catch (e: Throwable) {

        }
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        recordEvent("connectStart", "inetSocketAddress" to inetSocketAddress, "proxy" to proxy)
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        recordEvent("dnsEnd", "domainName" to domainName, "inetAddressList" to inetAddressList)
    }

    override fun dnsStart(call: Call, domainName: String) {
        recordEvent("dnsStart", "domainName" to domainName)
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        recordEvent("requestBodyEnd", "byteCount" to byteCount)
    }

    override fun requestBodyStart(call: Call) {
        recordEvent("requestBodyStart")
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        recordEvent("requestHeadersEnd")
    }

    override fun requestHeadersStart(call: Call) {
        recordEvent("requestHeadersStart")
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        recordEvent("responseBodyEnd", "byteCount" to byteCount)
    }

    override fun responseBodyStart(call: Call) {
        recordEvent("responseBodyStart")
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        try {
            val responseJson = JSONObject()
            responseJson.put("code", response.code)
            responseJson.put("message", response.message)
            responseJson.put("protocol", response.protocol.toString())
            recordEvent("responseHeadersEnd", "response" to responseJson)
        } catch (e: Throwable) {

        }
    }

    override fun responseHeadersStart(call: Call) {
        recordEvent("responseHeadersStart")
    }
}
