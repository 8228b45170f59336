/*
 * Turns a config query into an observable that emits the query result whenever the config's
 * tracked state says data is usable. Making a query registers the executor as a state listener,
 * and each state change then arrives through invoke to decide whether to emit. On subscribe, the
 * current state is checked at once, so a config that is already loaded emits without waiting for a
 * change. The second callback given to Observable.create unregisters the listener, and a query
 * with no match is sent as an error on the same observable.
 */
package com.oplus.nearx.cloudconfig.impl

import com.oplus.nearx.cloudconfig.CloudConfigCtrl
import com.oplus.nearx.cloudconfig.bean.ConfigState
import com.oplus.nearx.cloudconfig.bean.QueryParams
import com.oplus.nearx.cloudconfig.observable.ErrorHandler
import com.oplus.nearx.cloudconfig.observable.Observable
import com.oplus.nearx.cloudconfig.observable.OnSubscribe
import com.oplus.nearx.cloudconfig.observable.Scheduler
import java.util.concurrent.atomic.AtomicBoolean

internal class ObservableQueryExecutor<T>(
    private val cloudConfig: CloudConfigCtrl,
    configCode: String
) : BaseQueryExecutor<T>(cloudConfig, configCode), Function1<Int, Unit>, ErrorHandler {

    private val state = cloudConfig.getConfigTrace(configCode)
    /**
     * Set by every emit; the first-time local-valid and failed branches of onConfigStateChanged
     * emit only while it is still false.
     */
    private val eventFired = AtomicBoolean(false)

    /**
     * When initialized, emits if local data is valid or the load failed; when not initialized,
     * emits only on a net-valid or failed state and otherwise leaves emission to a later state
     * change.
     */
    private val observable = Observable.create(object : OnSubscribe<String> {
        override fun call(subscriber: (String) -> Unit) {
            val stateCode = state.currentState()
            when {
                cloudConfig.isInitialized -> // App已经初始化
                    when {
                        ConfigState.isLocalValid(stateCode)
                                || ConfigState.isFailed(stateCode) -> emitEvent(
                            "onConfigSubscribed, fireEvent user localResult " +
                                    state.stateDesc()
                        )
                    }
                else -> // App未初始化
                    when {
                        ConfigState.isNetValid(stateCode) || ConfigState.isFailed(stateCode) // 网络有效配置
                        -> emitEvent("onConfigSubscribed, fireEvent with netResult $stateCode")
                        else -> cloudConfig.logger.log(
                            TAG,
                            "onConfigSubscribed, wait for Init ..."
                        )
                    }
            }
        }
    }, {
        state.unregister(this@ObservableQueryExecutor)
        cloudConfig.logger.log(TAG, "onDisposed, unregister current observable ... ")
    })

    @Suppress("UNCHECKED_CAST")
    override fun <R> queryEntities(queryParams: QueryParams, adapter: ResultAdapter): R? {
        // Registration comes before the observable is returned, so state changes after this call
        // reach invoke.
        state.register(this)
        // The unchecked cast is not checked at runtime, so R must be the caller's observable type.
        return observable.observeOn(Scheduler.main()).map {
            // A null query result dispatches an error, and the mapped value becomes null.
            queryFor(queryParams, adapter) ?: run {
                onError(IllegalStateException("未匹配到符合条件的数据"))
                null
            }
        } as R?
    }

    override fun invoke(configState: Int) {
        onConfigStateChanged(configState)
    }

    fun onConfigStateChanged(configState: Int) {
        when {
            // Net-valid or changed states emit even when eventFired is already true, so later
            // network updates keep reaching subscribers.
            ConfigState.isNetValid(configState) || state.isStateChanged(configState) -> // 获取最新网络配置
                emitEvent("onConfigChanged, fireEvent with state: ${state.stateDesc()}...")
            else -> when {
                cloudConfig.isInitialized
                        && !eventFired.get() -> // App已经初始化
                    when {
                        // With isFireUntilFetched set, local-only data does not emit, and
                        // subscribers wait for a net-valid state.
                        ConfigState.isLocalValid(configState)
                                && !cloudConfig.isFireUntilFetched
                        -> emitEvent(
                            "onConfigLoaded, fireEvent for first time, state: ${state.stateDesc()}"
                        )
                        ConfigState.isFailed(configState)
                        -> emitEvent(
                            "onConfigFailed, fireEvent for first time, " +
                                    "state: ${state.stateDesc(true)}"
                        )
                        else -> cloudConfig.logger.log(
                            TAG,
                            "onConfigStateChanged,  need not fireEvent, " +
                                    "state: ${state.stateDesc()}"
                        )
                    }
                else -> cloudConfig.logger.log(
                    TAG,
                    "onConfigStateChanged,  needn't fireEvent, " +
                            "state: ${state.stateDesc()}"
                )
            }
        }
    }

    override fun onError(e: Throwable) {
        observable.dispatchError(e)
    }

    private fun emitEvent(message: String) {
        observable.emit(buildResult())
        // The flag is set only after the emit call returns.
        eventFired.set(true)
        cloudConfig.logger.log(TAG, message)
    }
}
