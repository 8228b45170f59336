/*
 * Builds the log upload URL from the apiHost metadata value read through ShareFileHelper, and
 * supplies an optional route header taken from MmkvManager.
 */
package com.quatetec.common.utils

import android.content.Context
import android.content.pm.PackageManager
import com.quatetec.common.storage.MmkvManager
import app.share.ShareFileHelper

object ApiConfig {

    @Throws(PackageManager.NameNotFoundException::class)
    fun getApiHost(context: Context): String {
        return ShareFileHelper.readMetaDataString(context, "apiHost")
    }

    private val uploadPath: String = "/nodePublic/clientLog/uploadLog"

    /**
     * Read again on each access, so any use of reportUrl can throw NameNotFoundException just as
     * getApiHost can.
     */
    val baseUrl: String
        get() = getApiHost(AppContext.context)

    val reportUrl: String
        get() = "$baseUrl$uploadPath"

    /**
     * 存在已保存的路由标签时，返回带 t-route-tag 的请求头
     */
    fun getRouteHeaders(): Map<String, CharSequence> {
        // A new mutable map is built on each call, so callers may add their own headers to it.
        val headers = mutableMapOf<String, CharSequence>()

        val tRouteTag = MmkvManager.getString("t_route_tag")
        if (tRouteTag.isNotEmpty()) {
            headers["t-route-tag"] = tRouteTag
        }

        return headers
    }
}
