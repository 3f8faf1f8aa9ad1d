/*
 * Declares the logging contract: a settable level and one method per severity, all sharing one
 * tag.
 */
package com.amazon.mediatailorsdk.logs

interface Logger {

    fun setLevel(logLevel: LogLevel)

    fun e(e: String)

    fun w(w: String)

    fun d(d: String)

    fun i(i: String)

    fun v(v: String)

    companion object {
        const val TAG = "MediaTailorSDK"
    }
}
