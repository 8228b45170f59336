/*
 * Checks each Capacitor plugin call against the current JsbPolicy before it runs. intercept
 * forwards to enforce, which asks the policy for a denial. If one comes back, enforce logs it,
 * rejects the call with the denial's reason and code, and returns false.
 */
package jsb

import com.getcapacitor.Bridge
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginHandle
import com.quatetec.common.log.AppLog

/**
 * JSB 运行时守卫：在插件方法调用前，根据当前页面 URL 进行域名级校验。
 *
 * 敏感 API 必须同时满足：
 *   1. 方法名在 [JsbPolicy] 的敏感集合里；
 *   2. 当前页面域名的分级为敏感。
 *
 * 拒绝时调用 [PluginCall.reject] 并记录日志。
 */
class JsbGuard(
    private val policyProvider: () -> JsbPolicy = { JsbPolicyProvider.instance.policy },
) : PluginCallInterceptor {
    private val tag = "JsbGuard"

    /**
     * Capacitor 插件守卫入口，返回 `false` 表示拒绝本次调用。
     */
    override fun intercept(
        bridge: Bridge,
        plugin: PluginHandle,
        methodName: String,
        call: PluginCall,
        url: String?,
    ): Boolean = enforce(plugin.id, methodName, url, call)

    /**
     * 判定入口：供 [intercept] 使用的判定逻辑。
     */
    fun enforce(pluginId: String, methodName: String, url: String?, call: PluginCall): Boolean {
        // policyProvider is invoked on every call rather than stored, so whatever policy it
        // returns at that moment is used.
        val deny = policyProvider().check(pluginId, methodName, url) ?: return true
        AppLog.info(
            tag,
            "JSB denied plugin=$pluginId method=$methodName url=$url code=${deny.code} reason=${deny.reason}",
        )
        call.reject(deny.reason, deny.code)
        return false
    }
}
