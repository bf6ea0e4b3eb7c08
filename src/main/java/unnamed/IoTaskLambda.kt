/*
 * Flushes CookieManager's cookies as a hand-built suspend lambda, where invoke makes a fresh
 * instance bound to the caller's continuation through create and runs invokeSuspend once, which
 * returns Unit directly.
 */
package unnamed

import android.webkit.CookieManager
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The main screen's periodic IO work: writes the WebView's cookies to storage, so that the page's
 * session with the server outlives the app's process. It captures nothing and never suspends.
 */
class IoTaskLambda(completion: Continuation<Any?>?) : SuspendLambdaBase(completion), Function2<Any?, Any?, Any?> {
    /**
     * Arguments come in Kotlin's order, receiver then continuation; the scope is cast but not
     * otherwise used.
     */
    override fun invoke(
        p1: Any?,
        p2: Any?
    ): Any? = (create(p2 as Continuation<Any?>, p1 as CoroutineScope) as IoTaskLambda).invokeSuspend(Unit)

    override fun invokeSuspend(o: Any?): Any? {
        CookieManager.getInstance().flush()
        return Unit
    }

    override fun create(
        x: Continuation<Any?>,
        f: Any?
    ): Continuation<Any?> = IoTaskLambda(x)
}
