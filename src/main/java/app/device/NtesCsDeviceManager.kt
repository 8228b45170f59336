/*
 * Wraps the NTESCSDevice SDK. initSdk must run before fetchToken, which asks the SDK for a token
 * and routes the asynchronous result to the caller's callbacks. A successful token is stored under
 * the dfp key through MmkvManager, and getDfp reads it back from there.
 */
package app.device

import android.content.Context
import com.netease.mobsec.devicecheck.NTESCSConfig
import com.netease.mobsec.devicecheck.NTESCSDevice
import com.netease.mobsec.xs.network.Result
import com.quatetec.common.log.AppLog
import com.quatetec.common.storage.MmkvManager

object NtesCsDeviceManager {

    /**
     * Failures are only logged, so the caller cannot tell whether initialisation worked.
     */
    fun initSdk(context: Context, appId: String, serverUrl: String) {
        try {
            val config = NTESCSConfig()
            config.url = serverUrl
            NTESCSDevice.get().init(context, appId, null, config)
        } catch (e: Exception) {
            AppLog.instance.error("NTESCSDeviceManager", "initNTESCSDevice exception: $e")
        }
    }
    fun fetchToken(onSuccess: (String) -> Unit, onError: (Int) -> Unit) {
        NTESCSDevice.get().getToken { result -> handleTokenResult(onSuccess, onError, result) }
    }
    private fun handleTokenResult(
        onSuccess: (String) -> Unit,
        onError: (Int) -> Unit,
        result: Result
    ) {
        AppLog.instance.debug("NTESCSDeviceManager", "getToken, code: ${result.code}")
        when (result.code) {
            // Codes 200 and 201 both count as success. The token is saved before onSuccess runs,
            // so getDfp already returns it inside the callback. Any other code goes to onError.
            200, 201 -> {
                AppLog.instance.info("NTESCSDeviceManager", "getToken success, token: ${result.token}")
                saveDfp(result.token)
                onSuccess(result.token)
            }

            else -> {
                AppLog.instance.error("NTESCSDeviceManager", "getToken error, code: ${result.code}")
                onError(result.code)
            }
        }
    }
    fun getDfp(): String {
        return MmkvManager.getString("dfp")
    }

    fun saveDfp(dfp:String) {
        MmkvManager.putString("dfp",dfp)
    }
}
