/*
 * Runs one check-then-act step as a suspend state machine. A ServerCheckLambda runs on
 * Dispatchers.IO through withContext, and its ServerCheckResult is then handled on the caller's
 * context. label records whether the check has already been started, so a resume skips straight to
 * handling the result. invoke makes a fresh instance for the call and starts it with Unit.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.view.View
import io.telletor.embara.MainActivity
import io.telletor.embara.SetupActivity
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Checks serverUrl on the IO dispatcher, then acts on the result. On success it saves the URL and
 * opens MainActivity; on error it shows the message. label 0 starts the check and 1 resumes with
 * its result.
 */
class ServerUrlSaver(
    @JvmField val activity: SetupActivity,
    @JvmField val serverUrl: String,
    completion: Continuation<Any?>?
) : SuspendLambdaBase(completion), Function2<Any?, Any?, Any?> {
    @JvmField
    var label: Int = 0

    override fun invoke(
        p1: Any?,
        p2: Any?
    ): Any? = (create(p2 as Continuation<Any?>, p1 as CoroutineScope) as ServerUrlSaver).invokeSuspend(Unit)

    override fun invokeSuspend(p: Any?): Any? {
        var result: Any? = p
        when (label) {
            0 -> {
                ResultChecks.throwOnFailure(result)
                val io = Dispatchers.IO
                val check = ServerCheckLambda(activity, serverUrl, null)
                // label is set before withContext so that a later resume takes branch 1, with the
                // check's result passed in as p.
                label = 1
                result = CoroutineBuilders.withContext(io, check, this)
                val suspended = COROUTINE_SUSPENDED
                if (result === suspended) {
                    return suspended
                }
            }
            // On resume, p holds the check's result; throwOnFailure rethrows if the check failed.
            1 -> ResultChecks.throwOnFailure(result)
            else -> {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
        }
        val checkResult = result as ServerCheckResult
        // Loading is switched off for both outcomes before branching.
        activity.setLoading(false)
        when (checkResult) {
            is ServerCheckSuccess -> {
                // The URL is only stored after a successful check.
                val prefs = activity.getSharedPreferences(
                    "embara_prefs",
                    Context.MODE_PRIVATE
                )
                // apply updates the in-memory preferences at once and writes them to disk
                // asynchronously.
                prefs.edit().putString("server_url", serverUrl).apply()
                val intent = Intent(activity, MainActivity::class.java).apply {
                    // NEW_TASK together with CLEAR_TASK clears the existing task, so MainActivity
                    // becomes its root; finish also closes this activity.
                    this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                activity.startActivity(intent)
                activity.finish()
            }
            is ServerCheckError -> {
                val message = checkResult.message
                activity.errorText.text = message
                activity.errorText.visibility = View.VISIBLE
            }
        }
        return Unit
    }

    override fun create(
        x: Continuation<Any?>,
        f: Any?
    ): Continuation<Any?> {
        // Copies activity and serverUrl into a fresh instance with label 0; the scope argument f
        // is not kept.
        return ServerUrlSaver(activity, serverUrl, x)
    }
}
