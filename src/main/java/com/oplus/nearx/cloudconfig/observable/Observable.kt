/*
 * Implements a small push-based stream: values passed to emit go to every registered observer, and
 * map, observeOn and subscribeOn each build a downstream Observable whose OnSubscribe subscribes
 * to this one whenever a subscriber arrives. Observers live in a copy-on-write list that emit,
 * dispatchError and the returned Subscription all use. When the last observer unsubscribes,
 * onUnsubscribe runs, and derived Observables use that hook to clear their upstream. Null values
 * are never delivered.
 */
package com.oplus.nearx.cloudconfig.observable

import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList

/**
 *  1.常用API: subscribe/map/observeOn/subscribeOn
 *  2.订阅关系: 通过Subscription 来表达, 由 Observable 内部的 observers 来管理, 是否主动移除及取消订阅
 */
class Observable<T> private constructor(private val onSubscribe: OnSubscribe<T>,
                                        private val onUnsubscribe: (() -> Unit)? = null) {
    companion object Factory {

        @JvmOverloads
        fun <T> create(onSubscribe: OnSubscribe<T>,
                       onUnsubscribe: (() -> Unit)? = null): Observable<T> {
            return Observable<T>(onSubscribe, onUnsubscribe)
        }

        fun <T> empty(): Observable<T> {
            // The empty source delivers nothing on subscribe, so a subscriber only sees values
            // later passed to emit.
            return Observable<T>(EmptyOnSubscribe())
        }

        fun <T> fromSupplier(action: () -> T): Observable<T> {
            // The supplier runs once per subscription, synchronously inside subscribeObserver, and
            // its result goes only to the subscriber being added; an exception it throws is routed
            // to dispatchError.
            return Observable<T>(ActionOnSubscribe(action))
        }

        /**
         * Every delivery passes through this check: a null value or a null callback is skipped
         * silently, so a source yielding null produces no callback at all.
         */
        private fun <T> notifyValue(function: ((T) -> Unit)?, value: T) {
            if (value != null && function != null) {
                function.invoke(value)
            }
        }

        private class EmptyOnSubscribe<T>() : OnSubscribe<T> {
            override fun call(subscriber: (T) -> Unit) {}
        }

        private class ActionOnSubscribe<T>(private val action: () -> T) : OnSubscribe<T> {
            override fun call(subscriber: (T) -> Unit) {
                Observable.notifyValue(subscriber, action.invoke())
            }
        }
    }
    /**
     * Copy-on-write, so emit and dispatchError iterate a snapshot, and a subscriber may
     * unsubscribe from inside its own callback without a ConcurrentModificationException.
     */
    private val observers: MutableList<Observer<T>> = CopyOnWriteArrayList<Observer<T>>()
    /**
     * Set only by subscribeOn; map and observeOn copy it onto the Observable they return.
     */
    private var subscribeScheduler: Scheduler? = null

    /**
     * Drops every observer and runs onUnsubscribe even if the list was already empty; derived
     * Observables call this on their upstream when their own last observer leaves.
     */
    fun clear() {
        observers.clear()
        onUnsubscribe?.invoke()
    }

    fun emit(result: T): Boolean {
        observers.forEach { observer ->
            Observable.notifyValue(observer, result)
        }

        // Checked after delivery; a null result is not delivered but still returns true when
        // observers exist.
        return observers.isNotEmpty()
    }

    fun <R> map(transformer: (T) -> R): Observable<R> {
        val observer: OnSubscribe<R> = object : OnSubscribe<R>{
            override fun call(subscriber: (R) -> Unit) {
                // Each downstream subscription adds a new CallbackObserver to this upstream, so
                // the transformer runs once per downstream subscriber; errors are forwarded only
                // if the subscriber implements ErrorHandler.
                this@Observable.subscribeWithError({ value: T ->
                    Observable.notifyValue(subscriber, transformer.invoke(value))
                }, { error ->
                    if(subscriber is ErrorHandler){
                        subscriber.onError(error)
                    }
                })
            }
        }
        // This clear() belongs to the upstream: when the mapped Observable loses its last
        // observer, the upstream drops all its observers and runs its own onUnsubscribe. Because
        // subscribeOn is invoked on the result, calling subscribeOn on it again throws.
        return Observable.create(observer) { clear() }.also { observable ->
            // 链式调用, 新的 Observable 沿用已设置的订阅调度器
            subscribeScheduler?.also {
                observable.subscribeOn(it)
            }
        }
    }

    fun observeOn(scheduler: Scheduler): Observable<T> {

        val observer: OnSubscribe<T> = object : OnSubscribe<T> {
            override fun call(subscriber: (T) -> Unit) {
                // Values go to the scheduler's worker instead of being called inline; with
                // Scheduler.main() on the main thread they still run synchronously.
                this@Observable.subscribeWithError({ obj: T ->
                    scheduler.getWorker().execute(Callable {
                        Observable.notifyValue(subscriber, obj)
                    })
                }, { error ->
                    if(subscriber is ErrorHandler){
                        subscriber.onError(error)
                    }
                })
            }
        }
        return Observable.create(observer){ clear() }.also { observable ->
            // 链式调用, 新的 Observable 沿用已设置的订阅调度器
            subscribeScheduler?.also { scheduler->
                observable.subscribeOn(scheduler)
            }
        }
    }

    @Suppress("ObjectLiteralToLambda")
    fun dispatchError(e: Throwable) {
        observers.forEach{
            it.onError(e)
        }
    }



    @Suppress("ObjectLiteralToLambda")
    fun subscribeObserver(subscriber: Observer<T>,
                          unsubscribeNow: Boolean = false): Subscription {

        // A duplicate is not added twice, but onSubscribe.call still runs for it, so a
        // fromSupplier source delivers to it again.
        if (!observers.contains(subscriber)) {
            observers.add(subscriber)
        }

        try {
            // Runs synchronously on the caller's thread; whatever the source emits here reaches
            // only this subscriber.
            onSubscribe.call(subscriber)
        } catch (e: Exception) {
            dispatchError(e)
        }


        val subscription = object : Subscription {
            override fun unsubscribe() {
                synchronized(observers) {
                    if (observers.indexOf(subscriber) >= 0) {
                        observers.remove(subscriber)
                    }
                }
                // Read after the lock so onUnsubscribe fires once the list is empty; with two
                // observers, only the second unsubscribe triggers it.
                if(observers.isEmpty()){
                    onUnsubscribe?.invoke()
                }
            }
        }

        // Used by subscribeNow: the source has already delivered its synchronous values above; a
        // CallbackObserver is handed the subscription, and any other Observer is removed at once.
        if (unsubscribeNow) {
            if (subscriber is CallbackObserver<*>) {
                subscriber.setUnsubscribe(subscription)
            } else {
                subscription.unsubscribe()
            }
        }
        return subscription
    }

    fun subscribe(subscriber: (T) -> Unit): Subscription {
        return subscribeObserver(CallbackObserver<T>(subscriber, null))
    }

    /**
     * 包含异常处理
     */
    fun subscribeWithError(subscriber: (T) -> Unit, onError: ((Throwable) -> Unit)? = null): Subscription {
        return subscribeObserver(CallbackObserver<T>(subscriber, onError))
    }

    fun subscribeOn(scheduler: Scheduler): Observable<T> {
        // Throws on a second call, including on an Observable returned by map or observeOn from a
        // parent that already had a scheduler.
        if (subscribeScheduler != null) {
            throw IllegalArgumentException("you already had set target scheduler for subscriber!!")
        }
        subscribeScheduler = scheduler

        val observer = object : OnSubscribe<T> {
            override fun call(subscriber: (T) -> Unit) {
                // Each value is re-dispatched through the worker, so with io() every value is
                // submitted as its own task.
                this@Observable.subscribeWithError({ obj: T ->
                    subscribeScheduler?.getWorker()?.also { executor ->
                        executor.execute(Callable {
                            Observable.notifyValue(subscriber, obj)
                        })
                    }
                }, { error ->
                    if(subscriber is ErrorHandler){
                        subscriber.onError(error)
                    }
                })
            }
        }
        // Unlike map and observeOn, the returned Observable gets no scheduler of its own; the
        // scheduler stays on this upstream.
        return Observable.create(observer, {clear()})
    }

    fun subscribeNow(subscriber: (T) -> Unit): Subscription {
        return subscribeObserver(CallbackObserver<T>(subscriber, null), true)
    }

    fun subscribeNowWithError(subscriber: (T) -> Unit,
                              onError: ((Throwable) -> Unit)? = null): Subscription {
        return subscribeObserver(CallbackObserver<T>(subscriber, onError), true)
    }

}
