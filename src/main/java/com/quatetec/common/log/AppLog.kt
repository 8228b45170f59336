/*
 * Routes tagged log messages at four levels through one private dispatcher. Each entry is printed
 * to Logcat only when the app is debuggable, and is always handed to LoggerManager with a
 * LoggerEventData carrying the device id. The public entry points differ only in the level they
 * pass and in how they build the text. The exception variants turn the stack trace into part of
 * the message string.
 */
package com.quatetec.common.log

import android.content.pm.ApplicationInfo
import android.util.Log
import app.device.DeviceManager
import com.quatetec.common.utils.AppContext

abstract class AppLog {

    companion object {
        val instance get() = this

        // Logcat output is only written for debuggable builds.
        val debugEnabled: Lazy<Boolean> = lazy {
            // If reading the application flags throws, the failure is swallowed and Logcat output
            // stays off; being lazy, the answer is computed once for the process.
            runCatching {
                (AppContext.application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            }.getOrDefault(false)
        }

        private fun isDebugEnabled() = debugEnabled.value

        // Every entry is forwarded to LoggerManager regardless of the build type.
        private fun log(level: Int,tag : String,info : String, ) {
            // The device id is looked up on every call, before the level is even examined.
            val eventData = LoggerEventData(
                deviceId = DeviceManager.getDeviceId(AppContext.context),
            )
            // Any level other than these four, such as Log.VERBOSE, matches no branch, so it is
            // neither printed nor forwarded.
            when (level) {
                Log.DEBUG -> {
                    if (isDebugEnabled()) {
                        Log.d(tag, info)
                    }
                    LoggerManager.logDebug(tag,info,eventData)
                }

                Log.INFO -> {
                    if (isDebugEnabled()) {
                        Log.i(tag, info)
                    }
                    LoggerManager.logInfo(tag,info,eventData)
                }

                Log.WARN -> {
                    if (isDebugEnabled()) {
                        Log.w(tag, info)
                    }
                    LoggerManager.logWarn(tag,info,eventData)
                }

                Log.ERROR -> {
                    if (isDebugEnabled()) {

                        Log.e(tag, info)
                    }
                    // Throwable is always null here, so a stack trace reaches the sink only inside
                    // the message text.
                    LoggerManager.logError(tag,info,null,eventData)

                }
            }
        }

        @JvmStatic
        fun debug(tag : String,info : String) {
            log(Log.DEBUG, tag, info, )
        }

        @JvmStatic
        fun error(tag : String,info : String) {
            log(Log.ERROR, tag, info, )
        }
        @JvmStatic
        fun errorWithException(tag : String,info : String,e : Exception) {
            // The trace is appended directly after info with no separator, so both travel as one
            // string.
            log(Log.ERROR, tag, info+Log.getStackTraceString(e), )
        }
        @JvmStatic
        fun errorWithThrowable(tag : String,e : Throwable) {
            val stackTraceString = Log.getStackTraceString(e)

            log(Log.ERROR, tag, stackTraceString, )
        }

        @JvmStatic
        fun info(tag : String,info : String) {
            log(Log.INFO, tag, info, )

        }

        fun warn(tag : String,info : String) {
            log(Log.WARN, tag, info, )
        }
    }
}
