// Stand-ins for parts of kotlinx.coroutines under the names that the app's code uses; each hands
// on to the real library.
package unnamed

import kotlinx.coroutines.*
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume

/** Calls a compiled suspend lambda as Kotlin does: invoke(receiver, the caller's continuation). */
private suspend fun call(block: Function2<Any?, Any?, Any?>, receiver: Any?): Any? =
    suspendCoroutineUninterceptedOrReturn { block(receiver, it) }

object CoroutineBuilders {
    /**
     * withContext with an explicit continuation: COROUTINE_SUSPENDED or the result. A real suspend
     * lambda makes the call for completion, so the resume is intercepted: it comes back on
     * completion's dispatcher.
     */
    fun withContext(context: CoroutineContext, block: Function2<Any?, Any?, Any?>, completion: Continuation<Any?>): Any? =
        suspend { kotlinx.coroutines.withContext(context) { call(block, this) } }.startCoroutineUninterceptedOrReturn(completion)
}

/** CompletedExceptionally: the state of a continuation that failed or was cancelled. */
class FailedState(@JvmField val cause: Throwable)

/**
 * CancellableContinuationImpl in cancellable mode (resumeMode 1), as CancellableAwait drives it:
 * DECISION holds the decision in the bits above 29 (0 undecided, 1 suspended, 2 resumed). A resume
 * before the decision leaves its value for the awaiter; one after the suspension resumes delegate.
 * It is cancelled when its context's job is. Never reusable.
 */
class CancellableContinuationBase(@JvmField val delegate: Continuation<Any?>) : Continuation<Any?> {
    override val context: CoroutineContext get() = delegate.context

    @JvmField
    val resumeMode = 1

    @Volatile
    @JvmField
    var decision = 0
    private var state: Any? = null
    private var done = false
    private var handle: DisposableHandle? = null

    /**
     * Always false in this stub; the library's CancellableContinuationImpl is reusable when its
     * mode is reusable and its delegate is a reusable DispatchedContinuation.
     */
    fun isReusable() = false

    fun state() = state

    fun successfulResult(state: Any?) = state

    // No resume here carries a handler that a dropped result would have to call.
    fun cancelCompletedResult(cause: Throwable) {}

    fun parentHandle() = handle

    fun initCancellability() = installParentHandle()

    @OptIn(InternalCoroutinesApi::class)
    fun installParentHandle() {
        handle = context[Job]?.invokeOnCompletion(onCancelling = true) { cancel(it) }
    }

    fun detachChild() {
        handle?.dispose()
    }

    fun cancel(cause: Throwable?) = complete(FailedState(cause ?: CancellationException()))

    override fun resumeWith(result: Result<Any?>) = complete(result.exceptionOrNull()?.let(::FailedState) ?: result.getOrNull())

    @Synchronized
    private fun complete(value: Any?) {
        // A second resume is dropped silently here; the library's CancellableContinuationImpl
        // throws IllegalStateException when resumed after a resume, ignoring the resume only after
        // a cancellation.
        if (done) return
        done = true
        state = value
        detachChild()
        while (true) {
            val d = DECISION.get(this)
            if (d shr 29 != 0) {
                return delegate.resumeWith(if (value is FailedState) Result.failure(value.cause) else Result.success(value))
            }
            if (DECISION.compareAndSet(this, d, (2 shl 29) + d)) return
        }
    }

    companion object {
        @JvmField
        val DECISION: AtomicIntegerFieldUpdater<CancellableContinuationBase> =
            AtomicIntegerFieldUpdater.newUpdater(CancellableContinuationBase::class.java, "decision")
    }
}

/** Delay with its period left out: resumes the continuation later. */
interface ResumeScheduler {
    fun scheduleResume(continuation: CancellableContinuationBase)
}

/** Resumes after PERIOD_MS through delay on the continuation's own context: on its dispatcher, cancelled with its job. */
class DefaultResumeScheduler : ResumeScheduler {
    override fun scheduleResume(continuation: CancellableContinuationBase) {
        CoroutineScope(continuation.context).launch {
            delay(PERIOD_MS)
            continuation.resume(Unit)
        }
    }

    companion object {
        const val PERIOD_MS = 30_000L
        val INSTANCE = DefaultResumeScheduler()
    }
}

/** A reusable DispatchedContinuation; CancellableContinuationBase is never reusable, so none is used. */
interface DispatchedContinuationBase {
    fun tryReleaseClaimedContinuation(continuation: CancellableContinuationBase): Throwable?
}
