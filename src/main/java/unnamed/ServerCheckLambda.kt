/*
 * Tells whether a server answers, as a suspend lambda whose result is a ServerCheckResult. invoke
 * copies activity and serverUrl into a new instance bound to the caller's continuation, and
 * invokeSuspend then makes one blocking GET and maps its outcome. The activity is used only to
 * format the error strings.
 */
package unnamed

import io.telletor.embara.R
import io.telletor.embara.SetupActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** The outcome of ServerCheckLambda. */
sealed class ServerCheckResult

object ServerCheckSuccess : ServerCheckResult()

class ServerCheckError(@JvmField val message: String) : ServerCheckResult()

/**
 * Checks serverUrl with an HTTP GET. A 2xx status is success; any other status, or no answer at
 * all, is an error whose message says which. It never suspends.
 */
class ServerCheckLambda(
    @JvmField val activity: SetupActivity,
    @JvmField val serverUrl: String,
    completion: Continuation<Any?>?
) : SuspendLambdaBase(completion), Function2<Any?, Any?, Any?> {
    override fun invoke(
        p1: Any?,
        p2: Any?
    ): Any? = (create(p2 as Continuation<Any?>, p1 as CoroutineScope) as ServerCheckLambda).invokeSuspend(Unit)

    override fun invokeSuspend(o: Any?): Any? {
        return try {
            // A malformed URL, a scheme whose connection is not an HttpURLConnection (the cast
            // fails) or a refused socket all throw here or at responseCode and end in the catch
            // below.
            val connection = URL(serverUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            try {
                val status = connection.responseCode
                // For example, 204 gives ServerCheckSuccess, while 404 gives the
                // setup_error_status text formatted with 404.
                if (status in 200..299) ServerCheckSuccess else ServerCheckError(activity.getString(R.string.setup_error_status, status))
            } finally {
                // The finally block runs before the outer catch, so the connection is released
                // even when responseCode throws.
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Some exceptions carry no message, so their toString fills the detail instead.
            ServerCheckError(activity.getString(R.string.setup_error_unreachable, e.message ?: e.toString()))
        }
    }

    override fun create(
        x: Continuation<Any?>,
        f: Any?
    ): Continuation<Any?> = ServerCheckLambda(activity, serverUrl, x)
}
