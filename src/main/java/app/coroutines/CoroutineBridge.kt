/*
 * Runs a suspend-style function at once on the calling thread and hands its raw result either to a
 * continuation or to a scope. The two runUndispatched variants bracket the call with k0_2.c and
 * k0_2.a on the continuation's context. They then resume the h_2.a wrapper with a thrown exception
 * or a result that is not a suspension. runInScope instead passes the outcome to scope.l0 and maps
 * the returned state to a result, a suspension or a thrown exception.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.h_2
import kotlinx.coroutines.a2_2
import kotlinx.coroutines.internal.c0_2
import kotlinx.coroutines.internal.k0_2

/**
 * 在当前线程立即（不经调度）启动挂起函数的辅助方法。
 */
object CoroutineBridge {

    /**
     * 在 [continuation] 的协程上下文里立即执行 [function]，并把结果转交给 [continuation]。
     *
     * 同步抛出的异常以 failure 形式交给 [continuation]；
     * [function] 挂起时不 resume，由挂起点之后自行恢复。
     */
    fun runUndispatched(
        function: (Continuation<Any?>) -> Any?,
        continuation: Continuation<Any?>,
    ) {
        // The function receives this wrapper, not the raw continuation, so its later resumption
        // and the direct resumeWith calls below both go through one object.
        val wrapper = h_2.a(continuation)
        val result = try {
            val context = continuation.context
            // The value from k0_2.c goes back to k0_2.a in the finally block, so this pairing
            // holds even when function throws.
            val oldCount = k0_2.c(context, null)
            try {
                function(wrapper)
            } finally {
                k0_2.a(context, oldCount)
            }
        } catch (ex: Throwable) {
            wrapper.resumeWith(Result.failure(ex))
            // Returning here keeps the success branch below from resuming the wrapper a second
            // time.
            return
        }
        if (result !== COROUTINE_SUSPENDED) {
            wrapper.resumeWith(Result.success(result))
        }
    }

    /** [runUndispatched] 的带 receiver 变种。 */
    fun runUndispatchedWithReceiver(
        function: (Any?, Continuation<Any?>) -> Any?,
        receiver: Any?,
        continuation: Continuation<Any?>,
    ) {
        val wrapper = h_2.a(continuation)
        val result = try {
            val context = continuation.context
            val oldCount = k0_2.c(context, null)
            try {
                function(receiver, wrapper)
            } finally {
                k0_2.a(context, oldCount)
            }
        } catch (ex: Throwable) {
            wrapper.resumeWith(Result.failure(ex))
            return
        }
        if (result !== COROUTINE_SUSPENDED) {
            wrapper.resumeWith(Result.success(result))
        }
    }

    /**
     * 以 [scope] 作为 continuation 立即执行 [function]。
     * 挂起或仍需等待子协程时返回 [COROUTINE_SUSPENDED]；否则返回完成后的结果，异常结束时抛出其原因。
     */
    fun runInScope(
        scope: c0_2<Any?>,
        receiver: Any?,
        function: (Any?, Continuation<Any?>) -> Any?,
    ): Any? {
        val result = try {
            function(receiver, scope)
        } catch (ex: Throwable) {
            // A thrown exception is wrapped in kotlinx.coroutines.c0_2 and passed to scope.l0 like
            // any other result; the type check below rethrows its field a.
            kotlinx.coroutines.c0_2(ex, false)
        }
        if (result === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
        }
        val state = scope.l0(result)
        if (state === a2_2.b) {
            return COROUTINE_SUSPENDED
        }
        if (state is kotlinx.coroutines.c0_2) {
            throw state.a
        }
        return a2_2.h(state)
    }
}
