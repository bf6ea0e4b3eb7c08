// Stand-ins for parts of the Kotlin runtime under the names that the app's code uses: the types of
// a suspend lambda as the compiler lays it out, and the intrinsics that such a lambda calls.
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Kotlin's SuspendLambda: resumeWith runs invokeSuspend with the result (a failure as a boxed
 * Result, which ResultChecks.throwOnFailure throws) and, unless it suspended, completes
 * completion with its value or exception.
 */
abstract class SuspendLambdaBase(private val completion: Continuation<Any?>?) : Continuation<Any?> {
    override val context: CoroutineContext get() = completion!!.context

    abstract fun create(x: Continuation<Any?>, f: Any?): Continuation<Any?>

    abstract fun invokeSuspend(o: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val outcome = runCatching { invokeSuspend(if (result.isFailure) result else result.getOrNull()) }
        // Unlike the library's BaseContinuationImpl, which loops up the completion chain and
        // releases its intercepted continuation, this stub resumes completion by a direct call and
        // releases nothing.
        if (outcome.getOrNull() !== COROUTINE_SUSPENDED) completion!!.resumeWith(outcome)
    }
}

object ResultChecks {
    /** Result.throwOnFailure: throws when o is a failed result. */
    fun throwOnFailure(o: Any?) {
        if (o is Result<*>) o.getOrThrow()
    }
}

object CoroutineIntrinsics {
    /** The continuation wrapped by its context's ContinuationInterceptor, so it resumes on its dispatcher. */
    fun intercepted(continuation: Continuation<Any?>): Continuation<Any?> =
        continuation.context[ContinuationInterceptor]?.interceptContinuation(continuation) ?: continuation
}
