package jsb

import android.content.Context
import com.getcapacitor.n0_2

/**
 * Initializes the JSB policy and registers the bridge permission interceptor.
 */
object JsbPolicyInitializer {

    /**
     * The policy is loaded before the interceptor is registered.
     */
    fun init(context: Context) {
        JsbPolicyProvider.init(context.applicationContext)
        n0_2.b(JsbPermissionInterceptor())
    }
}
