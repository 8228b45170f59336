/*
 * Provides two lazily created shared scopes, one on Dispatchers.IO and one on Dispatchers.Default.
 * Each has a SupervisorJob, so a failing child does not cancel its siblings, and a handler that
 * logs uncaught exceptions with the scope's tag. launchIo runs work on the IO scope. After
 * cancelAll, coroutines launched on either scope do not run.
 */
package com.quatetec.common.utils

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

object CoroutineUtils {

    private class ExceptionHandler(
        private val tag: String,
    ) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e("CoroutineUtils", "Exception in $tag", exception)
        }
    }

    private fun createHandler(tag: String): CoroutineExceptionHandler = ExceptionHandler(tag)

    private fun createIoScope(): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO + createHandler("ioScope"))

    private fun createDefaultScope(): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + createHandler("defaultScope"))

    val ioScope: CoroutineScope by lazy { createIoScope() }
    val defaultScope: CoroutineScope by lazy { createDefaultScope() }

    fun launchIo(block: suspend CoroutineScope.() -> Unit) {
        ioScope.launch { block() }
    }

    /**
     * Reading both lazy properties here creates any scope not yet used, only to cancel it.
     */
    fun cancelAll() {
        ioScope.cancel()
        defaultScope.cancel()
    }
}
