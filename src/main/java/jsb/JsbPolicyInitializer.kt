package jsb

import android.content.Context

/**
 * Initializes the JSB policy and registers the bridge permission interceptor.
 */
object JsbPolicyInitializer {

    /**
     * The policy is loaded before the interceptor is registered.
     */
    fun init(context: Context) {
        JsbPolicyProvider.init(context.applicationContext)
        PluginCallInterceptor.register(JsbGuard())
    }
}
