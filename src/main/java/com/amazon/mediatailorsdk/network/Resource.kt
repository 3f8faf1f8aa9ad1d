package com.amazon.mediatailorsdk.network

/**
 * Narrows the type only when successful; block runs only on success, and a null data then throws.
 */
internal inline fun <T : Any> Resource<T?>.ifSuccess(block: (T) -> Unit): Resource<T> {
    if (isSuccess) { block(data!!) }
    @Suppress("UNCHECKED_CAST")
    return this as Resource<T>
}
