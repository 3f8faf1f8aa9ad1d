/*
 * Declares the coroutine scope and the stream of coroutine errors it reports.
 */
package com.amazon.mediatailorsdk.threading

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow

interface ThreadingScope {
    val coroutineScope: CoroutineScope
    val errorsState: SharedFlow<Throwable>
}
