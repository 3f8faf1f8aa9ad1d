/*
 * Logs each uncaught coroutine exception and passes it to the error state of the ThreadingScopeImp
 * it was built with, so that state's collectors can react to it.
 */
package com.amazon.mediatailorsdk.threading

import com.amazon.mediatailorsdk.logs.logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class ThreadingScopeExceptionHandler(private val imp: ThreadingScopeImp)
    : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        logger.e("CoroutineException"+exception.message)
        // handleException cannot suspend, so the non-suspending tryEmit is used.
        imp._errorsState.tryEmit(exception)
    }
}
