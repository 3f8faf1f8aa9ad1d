package com.amazon.mediatailorsdk.network

/**
 * Narrows the type only when successful; block runs only on success, and a null data then throws.
 */
internal inline fun <T : Any> Resource<T?>.ifSuccess(block: (T) -> Unit): Resource<T> {
    if (isSuccess) { block(data!!) }
    @Suppress("UNCHECKED_CAST")
    return this as Resource<T>
}

/**
 * Outcome of a request: the decoded body with the request and response timestamps, or the error
 * that ended it.
 */
class Resource<out T>(
    val status: Status,
    val data: T?,
    val error: Throwable?,
    val requestTime: Long?,
    val responseTime: Long?
) {
    enum class Status { SUCCESS, ERROR }

    val isSuccess: Boolean
        get() = status == Status.SUCCESS

    companion object {
        fun <T> success(data: T?, requestTime: Long, responseTime: Long): Resource<T> =
            Resource(Status.SUCCESS, data, null, requestTime, responseTime)

        fun <T> error(error: Throwable): Resource<T> = Resource(Status.ERROR, null, error, null, null)
    }
}
