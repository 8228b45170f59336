/*
 * Describes the active network as a JSON object holding connection state, internet capability and
 * transport type. The numeric code and the internet flag are both derived from that object. Each
 * call queries ConnectivityManager again.
 */
package com.quatetec.common.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.json.JSONObject

object NetworkUtils {

    /**
     * 0=Unknown/Offline, 1=WiFi, 2=Mobile/Other
     */
    fun getNetworkTypeCode(context: Context): Int {
        val type = getNetworkInfo(context).optString("networkType")
        // CELLULAR and ETHERNET both map to 2.
        return when (type) {
            "WIFI" -> 1
            "Unknown" -> 0
            else -> 2
        }
    }

    fun getNetworkInfo(context: Context): JSONObject {
        val json = JSONObject()
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        // Without a ConnectivityManager, capabilities is null, giving isConnected false,
        // hasInternet false and type Unknown.
        val network = connectivityManager?.activeNetwork
        val capabilities = connectivityManager?.getNetworkCapabilities(network)

        json.put("isConnected", capabilities != null)
        json.put(
            "hasInternet",
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        )

        // Checked in this order, so a network that reports both WiFi and cellular transports
        // counts as WIFI.
        val type = when {
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WIFI"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "CELLULAR"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ETHERNET"
            else -> "Unknown"
        }
        json.put("networkType", type)
        return json
    }

    /**
     * 判断网络是否可用
     */
    fun hasInternet(context: Context): Boolean {
        val json = getNetworkInfo(context)
        return json.optBoolean("hasInternet")
    }
}
