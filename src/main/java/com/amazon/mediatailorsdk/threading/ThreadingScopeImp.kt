/*
 * Gives out a coroutine scope whose uncaught exceptions are logged and published on a shared flow,
 * so observers can react without the scope being torn down.
 */
package com.amazon.mediatailorsdk.threading

import com.amazon.mediatailorsdk.logs.logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

internal class ThreadingScopeImp : ThreadingScope {

    /**
     * The supervisor job keeps one child's failure from cancelling the scope or its other
     * children.
     */
    private val parentJob: CompletableJob = SupervisorJob()
    /**
     * With no replay, an error emitted before anyone collects is not delivered to later
     * collectors.
     */
    internal val _errorsState: MutableSharedFlow<Throwable> = MutableSharedFlow(extraBufferCapacity = Channel.UNLIMITED)

    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            logger.e("CoroutineException${exception.message}")
            // tryEmit never suspends; the unlimited buffer lets it deliver each error to the
            // collectors listening now.
            _errorsState.tryEmit(exception)
        }
    }

    /**
     * Uncaught exceptions from coroutines launched in this scope reach handleException above.
     */
    override val coroutineScope: CoroutineScope = CoroutineScope(parentJob + exceptionHandler)
    override val errorsState: SharedFlow<Throwable> = _errorsState
}
