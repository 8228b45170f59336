/*
 * A single, app-wide event bus built on LiveData. It has one global channel, plus named channels
 * that are created on first request and kept in a map. Senders wrap each value in an EventWrapper
 * that carries a single-consume flag, then post it. Because it uses postValue, sending works from
 * any thread, and observers receive the value on the main thread. FunctionObserver lets a plain
 * function act as an Observer whose identity is that function.
 */
package com.quatetec.common.livedata

import androidx.annotation.Keep
import androidx.lifecycle.Observer
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlin.jvm.internal.FunctionAdapter

object EventLiveData {
    val instance get() = this

    // 系统通知
    private val globalEvent = MutableLiveData<EventWrapper<Any>>()

    // 频道通知
    private val channels = LinkedHashMap<String, MutableLiveData<EventWrapper<Any>>>()

    /**
     * 获取[globalEvent]通道
     */
    fun getGlobalEvent(): LiveData<EventWrapper<Any>> = globalEvent

    /**
     * 获取[key]通道
     */
    fun getChannel(key: String): MutableLiveData<EventWrapper<Any>> {
        // Locking the map ensures that two threads asking for the same new key get one shared
        // LiveData rather than two separate ones. Channels are never removed.
        synchronized(channels) {
            var liveData = channels[key]
            if (liveData == null) {
                liveData = MutableLiveData<EventWrapper<Any>>()
                channels[key] = liveData
            }
            return liveData
        }
    }

    /**
     * 发送事件[key]通道
     */
    fun postEvent(key: String, singleConsume: Boolean, value: Any) {
        // With postValue, if several posts reach a channel before the main thread dispatches them,
        // observers only see the last one.
        getChannel(key).postValue(EventWrapper(value, singleConsume))
    }

    /**
     * 发送全局事件[globalEvent]通道
     */
    fun postGlobalEvent(singleConsume: Boolean, value: Any) {
        globalEvent.postValue(EventWrapper(value, singleConsume))
    }


    class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
        override fun onChanged(value: T) {
            function(value)
        }

        override fun getFunctionDelegate(): Function<*> = function

        /**
         * Equality and hashCode follow the wrapped function. Two wrappers around the same
         * function, or any Observer that is a FunctionAdapter with that delegate, count as the
         * same observer.
         */
        override fun equals(other: Any?): Boolean =
            other is Observer<*> && other is FunctionAdapter && this.getFunctionDelegate() == other.getFunctionDelegate()

        override fun hashCode(): Int {
            return getFunctionDelegate().hashCode()
        }
    }

    /**
     * 事件包装类
     *
     * @param content  LiveData保存的值
     * @param isSingleConsume  是否单次消费
     * @param isConsumed  是否已经消费
     */
    @Keep
    class EventWrapper<T>(val content: T, val isSingleConsume: Boolean = true, var isConsumed: Boolean = false)

}
