// Stand-ins for parts of the Kotlin runtime under the names that the app's code uses: the types of
// a suspend lambda as the compiler lays it out, and the intrinsics that such a lambda calls.
package unnamed

import kotlinx.coroutines.Job
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

typealias CoroutineContinuation = Continuation<Any?>

/** Function2: how kotlinx.coroutines calls a suspend lambda (receiver, continuation). */
typealias TwoArgFunction = (Any?, Any?) -> Any?

/**
 * Kotlin's SuspendLambda: resumeWith runs invokeSuspend with the result (a failure as a boxed
 * Result, which ResultChecks.throwOnFailure throws) and, unless it suspended, completes
 * completion with its value or exception.
 */
abstract class SuspendLambdaBase(private val completion: CoroutineContinuation?) : CoroutineContinuation {
    override val context: CoroutineContext get() = completion!!.context

    abstract fun create(x: CoroutineContinuation, f: Any?): CoroutineContinuation

    abstract fun invokeSuspend(o: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val outcome = runCatching { invokeSuspend(if (result.isFailure) result else result.getOrNull()) }
        if (outcome.getOrNull() !== CoroutineMarkers.COROUTINE_SUSPENDED) completion!!.resumeWith(outcome)
    }
}

/** Unit, and the context keys of Job and ContinuationInterceptor. */
object SharedInstances {
    val UNIT = Unit
    val JOB_KEY = Job
    val INTERCEPTOR_KEY = ContinuationInterceptor
}

object CoroutineMarkers {
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

object ResultChecks {
    /** Result.throwOnFailure: throws when o is a failed result. */
    fun throwOnFailure(o: Any?) {
        if (o is Result<*>) o.getOrThrow()
    }
}

object Errors {
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)
}

object CoroutineIntrinsics {
    /** The continuation wrapped by its context's ContinuationInterceptor, so it resumes on its dispatcher. */
    fun intercepted(continuation: CoroutineContinuation): CoroutineContinuation =
        continuation.context[ContinuationInterceptor]?.interceptContinuation(continuation) ?: continuation
}
