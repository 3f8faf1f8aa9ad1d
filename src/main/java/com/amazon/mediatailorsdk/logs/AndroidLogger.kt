/*
 * Sends SDK messages to Android's Log under the shared tag, and drops each message whose severity
 * level is above the level chosen through setLevel.
 */
package com.amazon.mediatailorsdk.logs

import android.util.Log

internal object AndroidLogger : Logger {

    /**
     * Starts at WARNING and is shared by all callers, because the object is a singleton.
     */
    private var logLevel: LogLevel = LogLevel.WARNING

    override fun setLevel(logLevel: LogLevel) {
        this.logLevel = logLevel
    }

    override fun e(e: String) {
        if (logLevel.level >= LogLevel.ERROR.level) {
            Log.e(Logger.TAG, e)
        }
    }

    override fun w(w: String) {
        if (logLevel.level >= LogLevel.WARNING.level) {
            Log.w(Logger.TAG, w)
        }
    }

    override fun d(d: String) {
        if (logLevel.level >= LogLevel.DEBUG.level) {
            Log.d(Logger.TAG, d)
        }
    }

    override fun i(i: String) {
        if (logLevel.level >= LogLevel.INFO.level) {
            Log.i(Logger.TAG, i)
        }
    }

    override fun v(v: String) {
        if (logLevel.level >= LogLevel.VERBOSE.level) {
            Log.v(Logger.TAG, v)
        }
    }
}
