/*
 * Collects launch markers as epoch milliseconds in one shared JSONObject. Callers stamp named
 * nodes with markNodeTime. saveTimings then derives durations from pairs of nodes, adds them to
 * the same object under their own names, and stores the whole object as a JSON string.
 */
package app.host

import com.quatetec.common.log.AppLog
import com.quatetec.common.storage.StorageBridge
import org.json.JSONObject

object LaunchTimingRecorder {
    private val timings = JSONObject()

    private fun recordDuration(name: String, startKey: String, endKey: String) {
        val start = timings.optLong(startKey, 0L)
        val end = timings.optLong(endKey, 0L)
        // A duration is stored only when both markers exist (missing reads as 0) and end is not
        // before start. For example, start 1000 and end 1450 stores 450; otherwise any earlier
        // value under that name stays.
        if (start > 0 && end > 0 && end >= start) {
            timings.put(name, end - start)
        }
    }

    private fun recordDurations() {
        recordDuration("duration_app_to_rn_page", "app_launcher_time", "container_launcher_time")
        recordDuration("duration_app_init", "app_init_start", "app_init_end")
        recordDuration("duration_splash", "splash_init_start", "splash_init_end")
        // RN 页面初始化耗时 (RN 页面开始初始化至容器启动的时间)
        recordDuration("duration_rn_page", "rn_page_init_start", "container_launcher_time")

        // App初始化结束到启动页初始化开始耗时
        recordDuration("duration_app_to_splash", "app_init_end", "splash_init_start")
        // 启动页初始化结束到RN页面初始化开始耗时
        recordDuration("duration_splash_to_rn", "splash_init_end", "rn_page_init_start")
    }

    @JvmStatic
    fun getNodeTime(nodeName: String): Long {
        return timings.optLong(nodeName, 0L)
    }

    @JvmStatic
    fun markNodeTime(nodeName: String) {
        timings.put(nodeName, System.currentTimeMillis())
    }

    @JvmStatic
    fun saveTimings() {
        recordDurations()
        val result = timings.toString()
        StorageBridge.putString(namespace = "mmkv", key = "launcher_node_time", value = result)
        AppLog.instance.debug("LaunchTimingRecorder", "Launch timing recorded: $timings")
    }
}
