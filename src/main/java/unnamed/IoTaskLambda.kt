package unnamed

import android.webkit.CookieManager

/**
 * The main screen's periodic IO work: writes the WebView's cookies to storage, so that the page's
 * session with the server outlives the app's process. It captures nothing and never suspends.
 */
class IoTaskLambda(completion: CoroutineContinuation?) : SuspendLambdaBase(completion), TwoArgFunction {
    @JvmField
    var scope: Int = 0

    override fun invoke(
        p1: Any?,
        p2: Any?
    ): Any? = (create(p2 as CoroutineContinuation, p1 as CoroutineScopeBase) as IoTaskLambda).invokeSuspend(SharedInstances.UNIT)

    override fun invokeSuspend(o: Any?): Any? {
        if (scope != 0) Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
        ResultChecks.throwOnFailure(o)
        CookieManager.getInstance().flush()
        return SharedInstances.UNIT
    }

    override fun create(
        x: CoroutineContinuation,
        f: Any?
    ): CoroutineContinuation = IoTaskLambda(x)
}
