/*
 * Adapts a Kotlin function to a LiveData Observer. Equality and hash code follow the wrapped
 * function rather than the wrapper, so two wrappers around the same function count as the same
 * observer.
 */
package com.quatetec.platform

import androidx.lifecycle.Observer
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionAdapter

private class FunctionObserver<T>(private val function: Function1<T?, Unit>) : Observer<T?>,
    FunctionAdapter {

    override fun onChanged(value: T?) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        val thatObserver = other as? Observer<*>
        val thatFunctionAdapter = other as? FunctionAdapter
        if (thatObserver != null && thatFunctionAdapter != null) {
            // A match needs the other object to be both an Observer and a FunctionAdapter. Two
            // wrappers then match only if their wrapped functions are equal.
            return functionDelegate == thatFunctionAdapter.functionDelegate
        }
        return false
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
