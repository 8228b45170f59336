/*
 * Fetches host lists for a config code and a country from cloud configuration, and reports them to
 * a callback as a ConfigResponse. The constructor registers a network checker with the config
 * controller so it can ask whether the network is up, and release asks the controller to update
 * configs now.
 */
package com.oplus.nearx.globalurl

import com.oplus.nearx.cloudconfig.CloudConfigCtrl
import com.oplus.nearx.cloudconfig.observable.Scheduler
import com.oplus.nearx.net.NetworkCallback
import model.ConfigResponse
import java.util.Locale

class AreaContext(cloudConfig: CloudConfigCtrl) {

    @Volatile
    private var cloudConfig: CloudConfigCtrl = cloudConfig

    init {
        this.cloudConfig.registerComponent(NetworkCallback::class.java, NetworkChecker())
    }

    fun release() {
        cloudConfig.updateConfigsNow()
    }

    fun fetchHosts(configCode: String, countryCode: String? = "", isLongLink: Boolean, callBack: HostCallback) {
        // The lock is on the class object, so building and subscribing a fetch is serialised
        // across every AreaContext instance.
        synchronized(AreaContext::class.java) {
            val response = ConfigResponse()
            // A null or empty country code falls back to the country of the device's locale.
            val queryCountryCode = if (!countryCode.isNullOrEmpty()) countryCode else Locale.getDefault().country
            // The country code is sent as the only query parameter, and the subscription is set to
            // run on the scheduler's main worker.
            val observable = cloudConfig.createService(CloudConfigApi::class.java, configCode, 1)
                    .queryHosts(mapOf("countryCode" to queryCountryCode))
                    .subscribeOn(Scheduler.factory.getMainWorker())

            // isLongLink only picks between subscribeWithError and subscribeNowWithError; both
            // branches fill the same response object in the same way.
            if (isLongLink) {
                observable.subscribeWithError(
                        {
                            response.setHosts(it)
                            response.setMessage("配置项数据读取成功")
                            callBack.onResult(response)
                        },
                        {
                            // On error the hosts stay unset and only the message is filled; a null
                            // error message becomes the text "null" through toString.
                            response.setMessage(it.message.toString())
                            callBack.onResult(response)
                        })
            } else {
                observable.subscribeNowWithError(
                        {
                            response.setHosts(it)
                            response.setMessage("配置项数据读取成功")
                            callBack.onResult(response)
                        },
                        {
                            response.setMessage(it.message.toString())
                            callBack.onResult(response)
                        })
            }
        }
    }

    /**
     * Answers the config controller's network question by asking the shared NetworkState instance.
     */
    class NetworkChecker : NetworkCallback {
        override fun isNetworkAvailable(): Boolean {
            return NetworkState.instance.isAvailable()
        }

    }
}
