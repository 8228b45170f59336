/*
 * Guards three startup calls with an agreement check and an atomic flag.
 */
package app.device

import com.quatetec.common.utils.AppContext
import com.quatetec.common.utils.UserAgreement
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Starts the device SDKs once the user has agreed: the device-check SDK and its token, the std ids
 * and the advertising id. Calls before agreement do nothing; after the first start, nothing more.
 */
object SdkInitializer {
    private val started = AtomicBoolean(false)

    fun init() {
        // Agreement is tested first, so an early call leaves the flag unset and a later one still
        // runs; compareAndSet admits exactly one thread.
        if (!UserAgreement.instance.isAgreed() || !started.compareAndSet(false, true)) return
        val context = AppContext.context
        DeviceManager.initDevice(context)
        DeviceIdentityStore.refreshIds()
        AdvertisingIdManager.requestAdvertisingId(context)
    }
}
