/*
 * Stand-in for Google Play services' Task, which is not served here: a task that is already
 * complete, with a result or a failure, and runs each listener of its outcome as it is added.
 */
package com.google.android.gms.tasks

class Task<TResult> internal constructor(private val result: TResult?, private val failure: Exception?) {
    fun addOnSuccessListener(listener: (TResult) -> Unit): Task<TResult> = apply {
        @Suppress("UNCHECKED_CAST")
        if (failure == null) listener(result as TResult)
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<TResult> = apply {
        failure?.let(listener)
    }
}
