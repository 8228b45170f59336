/*
 * Exposes a React Native module that forwards JavaScript calls to plugins registered on
 * RnBridge.instance and hands their JSON replies back. Parameters arrive as a ReadableMap, are
 * turned into a JSONObject by convertReadableMapToJson and sent to the bridge as a string. Replies
 * come back as JSON strings that are parsed and then turned into a WritableMap by
 * convertJsonToWritableMap. callPlugin works on Dispatchers.IO and settles a Promise, while
 * callPluginSync blocks the calling JS thread and returns the map directly, reporting failures
 * inside that map instead of throwing. Both ask hasPlugin first and do not call the bridge when it
 * says no.
 */
package com.quatetec.platform.rn.wrapper

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.quatetec.platform.rn.jsi.RnBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import com.quatetec.common.log.AppLog

@ReactModule(name = NativePluginModule.NAME)
class NativePluginModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * Name under which JavaScript finds this module; both the ReactModule annotation and
         * getName use it.
         */
        const val NAME = "NativePluginModule"
    }

    /** JsonObject → WritableMap */
    private fun convertJsonToWritableMap(json: JSONObject): WritableMap {
        val map = Arguments.createMap()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Each key is copied by its runtime type, recursing into nested objects; a value of
            // any other type, such as a JSONArray or a Long, matches no branch and is left out of
            // the map.
            when (val value = json.get(key)) {
                is Boolean -> map.putBoolean(key, value)
                is Int -> map.putInt(key, value)
                is Double -> map.putDouble(key, value)
                is String -> map.putString(key, value)
                is JSONObject -> map.putMap(key, convertJsonToWritableMap(value))
                // JSONObject.NULL is matched by equality, so a JSON null becomes an explicit null
                // entry rather than a missing key.
                JSONObject.NULL -> map.putNull(key)
            }
        }
        return map
    }

    /** ReadableMap → JsonObject */
    private fun convertReadableMapToJson(map: ReadableMap): JSONObject {
        val json = JSONObject()
        val keyIterator = map.keySetIterator()
        while (keyIterator.hasNextKey()) {
            val key = keyIterator.nextKey()
            when (map.getType(key)) {
                ReadableType.Boolean -> json.put(key, map.getBoolean(key))
                // Every JS number is read as a Double, so an integer such as 3 is put into the
                // JSON as the Double 3.0.
                ReadableType.Number -> json.put(key, map.getDouble(key))
                ReadableType.String -> json.put(key, map.getString(key))
                // getType has already reported Map, so the non-null assertion holds; nested maps
                // convert recursively.
                ReadableType.Map -> json.put(key, convertReadableMapToJson(map.getMap(key)!!))
                // Arrays do not go through this converter but through toArrayList and the
                // JSONArray collection constructor.
                ReadableType.Array -> json.put(key, JSONArray(map.getArray(key)!!.toArrayList()))
                ReadableType.Null -> json.put(key, JSONObject.NULL)
            }
        }
        return json
    }
    private fun handlePluginResult(
        pluginId: String,
        method: String,
        promise: Promise,
        resultJson: String
    ) {
        val json = JSONObject(resultJson)
        AppLog.debug("NativePluginModule", "callPlugin-${pluginId}-${method}-resultJson: $json");
        // A reply with an error key rejects with PLUGIN_ERROR and that key's text; any other reply
        // resolves with the whole object, converted field by field.
        if (json.has("error")) promise.reject(
            "PLUGIN_ERROR",
            json.getString("error")
        ) else promise.resolve(convertJsonToWritableMap(json))
    }

    /** RN → 原生 → 插件 → JSI → resolve */
    @ReactMethod
    fun callPlugin(
        pluginId: String,
        method: String,
        params: ReadableMap,
        promise: Promise
    ) {
        // callPlugin returns at once; the promise is settled later, either by a reject in this
        // block or by handlePluginResult when the bridge's callback delivers a reply.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                AppLog.debug(
                    "NativePluginModule",
                    "callPlugin-pluginId: $pluginId, method: $method,params: $params"
                );
                val bridge = RnBridge.instance

                if (!bridge.hasPlugin(pluginId)) {
                    promise.reject(
                        "PLUGIN_NOT_AVAILABLE", "插件 $pluginId 不可用，请确保 Capacitor 容器已启动"
                    )
                    // Leaves only this coroutine, so the bridge is never asked to call a plugin
                    // that hasPlugin rejected.
                    return@launch
                }
                bridge.callPlugin(
                    pluginId,
                    method,
                    convertReadableMapToJson(params).toString()
                ) { resultJson ->
                    handlePluginResult(pluginId, method, promise, resultJson)
                }
            } catch (e: Exception) {
                AppLog.debug("NativePluginModule", "callPlugin-$pluginId-$method-error ${e.message}");
                // Exceptions caught here reject with CALL_FAILED, carrying both the exception's
                // message and the exception itself.
                promise.reject("CALL_FAILED", e.message, e)
            }
        }
    }

    /** RN → 原生 → 插件 → JSI → 同步返回 */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun callPluginSync(
        pluginId: String, method: String, params: ReadableMap
    ): WritableMap = runBlocking {
        // runBlocking holds the JS thread until this block ends, and the block's last expression
        // is the map handed back to JavaScript.
        try {
            AppLog.debug(
                "NativePluginModule",
                "callPluginSync-pluginId: $pluginId, method: $method,params: $params"
            )
            val bridge = RnBridge.instance
            if (!bridge.hasPlugin(pluginId)) {
                throw Exception("插件 $pluginId 不可用，请确保 Capacitor 容器已启动")
            }
            // Starts as an empty object and is replaced when the callback passes a parsed reply;
            // the conversion below uses whatever it holds once invokePlugin returns.
            var syncContent: JSONObject = JSONObject();
            val json = convertReadableMapToJson(params)
            bridge.invokePlugin(pluginId, method, json.toString()) { content ->
                syncContent = parseSyncResult(pluginId, method, content)
            };
            convertJsonToWritableMap(syncContent);
        } catch (e: Exception) {
            AppLog.debug("NativePluginModule", "callPluginSync-$pluginId-$method-error ${e.message}");
            // Failures are returned, not thrown: the caller gets a map with the message and code
            // SYNC_CALL_FAILED, so JS must look for code to tell an error from a plugin reply.
            val map = Arguments.createMap()
            map.putString("message", e.message);
            map.putString("code", "SYNC_CALL_FAILED");
            return@runBlocking map
        }
    }
    private fun parseSyncResult(
        pluginId: String,
        method: String,
        result: String
    ):  JSONObject {
        // Unlike handlePluginResult, this does not treat an error key specially, so an error reply
        // reaches the caller as an ordinary map.
        val json = JSONObject(result);
        AppLog.debug("NativePluginModule", "callPluginSync-${pluginId}-${method}-resultJson: $json");
        return json;
    }
    override fun getName() = NAME

    @ReactMethod
    fun isPluginAvailable(pluginId: String, promise: Promise) {
        // Resolves with the bridge's answer at call time; isPluginAvailableSync gives the same
        // answer without a promise by blocking the JS thread.
        promise.resolve(RnBridge.instance.hasPlugin(pluginId))
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun isPluginAvailableSync(pluginId: String): Boolean {
        return RnBridge.instance.hasPlugin(pluginId)
    }
}
