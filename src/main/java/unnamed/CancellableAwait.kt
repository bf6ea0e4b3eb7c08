/*
 * Runs an endless suspend loop as a hand-written state machine. Each pass checks the scope's Job,
 * wraps this continuation in a cancellable one and hands it to a ResumeScheduler, taken from the
 * context's interceptor or else DefaultResumeScheduler, then suspends until it is resumed. After
 * that it runs IoTaskLambda through withContext on Dispatchers.IO. The label and scope fields
 * carry the state across suspensions, so both are written before every call that may return
 * COROUTINE_SUSPENDED.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

/**
 * Repeats until the scope's job is no longer active. Each round awaits one resume of a cancellable
 * continuation, then runs IoTaskLambda on the IO dispatcher. label marks where to continue: 0 is
 * the start, 1 is after the await, 2 is after the IO task.
 */
class CancellableAwait(completion: Continuation<Any?>?) : SuspendLambdaBase(completion), Function2<Any?, Any?, Any?> {
    @JvmField
    var label: Int = 0

    /**
     * Holds the CoroutineScope given to create; invokeSuspend reads it back on each resume because
     * locals do not survive a suspension.
     */
    @JvmField
    var scope: Any? = null

    override fun create(
        x: Continuation<Any?>,
        f: Any?
    ): Continuation<Any?> {
        // Each start builds a new instance, so label begins at 0 and no state is shared between
        // runs.
        val cl = CancellableAwait(x)
        cl.scope = f
        return cl
    }

    override fun invoke(
        p1: Any?,
        p2: Any?
    ): Any? = (create(p2 as Continuation<Any?>, p1 as CoroutineScope) as CancellableAwait).invokeSuspend(Unit)

    @OptIn(InternalCoroutinesApi::class)
    override fun invokeSuspend(o: Any?): Any? {
        val f = scope as CoroutineScope
        val suspended = COROUTINE_SUSPENDED
        when (label) {
            // throwOnFailure rethrows when the resumed value carries a failure, so an error from
            // the await or the IO task ends the loop.
            0 -> ResultChecks.throwOnFailure(o)
            1 -> {
                ResultChecks.throwOnFailure(o)
                val io = Dispatchers.IO
                val task = IoTaskLambda(null)
                scope = f
                label = 2
                // If withContext completes without suspending, control falls through into the
                // loop; otherwise a later resume re-enters at label 2.
                if (CoroutineBuilders.withContext(io, task, this) === suspended) return suspended
            }
            2 -> ResultChecks.throwOnFailure(o)
            else -> {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
        }
        do {
            // Stop once the surrounding job is no longer active
            val job = f.coroutineContext.get(Job)
            if (job != null && !job.isActive) {
                return Unit
            }
            scope = f
            label = 1
            // Wraps the intercepted form of this continuation, so its resume is dispatched through
            // the context's interceptor.
            val cancellable = CancellableContinuationBase(CoroutineIntrinsics.intercepted(this))
            cancellable.initCancellability()
            val context = cancellable.context
            val element = context.get(ContinuationInterceptor)
            // The interceptor is used only when it also implements ResumeScheduler; otherwise the
            // default singleton schedules the resume.
            val scheduler: ResumeScheduler = element as? ResumeScheduler ?: DefaultResumeScheduler.INSTANCE
            scheduler.scheduleResume(cancellable)
            val reusable = cancellable.isReusable()
            val decision = CancellableContinuationBase.DECISION
            var outcome: Any? = null
            // Either suspend now or pick up the result if it was already resumed
            while (true) {
                val state = decision.get(cancellable)
                val delegate = cancellable.delegate
                // The bits above bit 29 of the decision word record progress: 0 means undecided, 2
                // means a result already arrived, and any other value means suspension already
                // happened.
                if (state shr 29 != 0) {
                    if (state shr 29 != 2) {
                        throw IllegalStateException("Already suspended")
                    }
                    if (reusable) {
                        val dispatched = delegate as? DispatchedContinuationBase
                        if (dispatched != null) {
                            val cause = dispatched.tryReleaseClaimedContinuation(cancellable)
                            if (cause != null) {
                                cancellable.detachChild()
                                cancellable.cancel(cause)
                            }
                        }
                    }
                    // When the result is already there, the value is taken directly, with no
                    // suspension.
                    val completed = cancellable.state()
                    if (completed is FailedState) throw completed.cause
                    val mode = cancellable.resumeMode
                    // For resume modes 1 and 2, a Job that is no longer active overrides the
                    // completed result with its cancellation exception.
                    if (mode == 1 || mode == 2) {
                        val contextJob = context.get(Job)
                        if (contextJob != null && !contextJob.isActive) {
                            val cancellation = contextJob.getCancellationException()
                            cancellable.cancelCompletedResult(cancellation)
                            throw cancellation
                        }
                    }
                    outcome = cancellable.successfulResult(completed)
                    break
                }
                // Marks the decision as suspended. 536870912 is 1 shl 29, and the 0x1fffffff mask
                // keeps the low 29 bits unchanged. If another thread changed the word first, the
                // loop rereads it and retries.
                if (!decision.compareAndSet(cancellable, state, 536870912 + (0x1fffffff and state))) {
                    continue
                }
                // The parent handle is installed only on the suspend path, which ties this
                // continuation's cancellation to the parent Job.
                if (cancellable.parentHandle() == null) {
                    cancellable.installParentHandle()
                }
                if (reusable) {
                    val dispatched = delegate as? DispatchedContinuationBase
                    if (dispatched != null) {
                        val cause = dispatched.tryReleaseClaimedContinuation(cancellable)
                        if (cause != null) {
                            cancellable.detachChild()
                            cancellable.cancel(cause)
                        }
                    }
                }
                outcome = suspended
                break
            }
            // Any value other than the suspend marker is replaced by Unit, because only the choice
            // between suspending and continuing matters here.
            if (outcome !== suspended) {
                outcome = Unit
            }
            if (outcome === suspended) {
                break
            }
            val io = Dispatchers.IO
            val task = IoTaskLambda(null)
            scope = f
            label = 2
        } while (CoroutineBuilders.withContext(io, task, this) !== suspended)
        return suspended
    }
}
