/*
 * Exposes persisted values as read-write properties: an app version code, an H5 version string and
 * a start source. Each reads and writes a fixed key through WebViewSettings, and a setter stores
 * the server base path.
 */
package app.host

import android.content.Context
import com.quatetec.common.utils.WebViewSettings

class AppUpdateRecord(private val context: Context) {

    var appVersionCode: Long
        get() {
            return WebViewSettings.getLong( "recordUpdateAppVersionCode", 0L)
        }
        set(value) = WebViewSettings.putLong( "recordUpdateAppVersionCode", value)

    var h5Version: String
        get() {
            // A missing value reads as the empty string, so callers never get null.
            return WebViewSettings.getString( "recordUpdateH5Version", "") ?: ""
        }
        set(version) = WebViewSettings.putString( "recordUpdateH5Version", version)

    var startSource: String
        get() {
            return WebViewSettings.getString( "start_source", "") ?: ""
        }
        set(startSource) = WebViewSettings.putString( "start_source", startSource)

    fun setServerBasePath(path: String) = WebViewSettings.putString("serverBasePath", path)
}
