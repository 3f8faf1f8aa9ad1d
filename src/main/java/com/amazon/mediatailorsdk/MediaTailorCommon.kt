/*
 * Creates a playback session without blocking: createSession either requests a PAL nonce first or
 * goes straight to initSession, both on the shared coroutine scope, and the result reaches the
 * caller's callback on the main dispatcher as a session or an error. setLogLevel forwards a level
 * to the shared logger.
 */
package com.amazon.mediatailorsdk

import com.amazon.mediatailorsdk.logs.LogLevel
import com.amazon.mediatailorsdk.logs.logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class MediaTailorCommon protected constructor() {
    fun createSession(
        config: SessionConfiguration,
        callback: (Session?, SessionError?) -> Unit
    ) {
        val logTag = "createSession: "
        val palNonceParams = config.palNonceRequestParams

        // Logs, then switches to the main dispatcher so the callback runs there; the error
        // argument is always null.
        val reportSuccess: (Session, String) -> Job = { session: Session, message: String ->
            logger.d("$logTag$message")
            threading.coroutineScope.launch(Dispatchers.Main) {
                callback(session, null)
            }
        }

        val reportError: (Int?, String?) -> Job = { code: Int?, message: String? ->
            val data = SessionError(code, message)
            logger.e("$logTag($code) $message")
            threading.coroutineScope.launch(Dispatchers.Main) {
                callback(null, data)
            }
        }

        // A PAL nonce manager is requested only when neither a tracking URL nor a nonce string is given
        if (config.trackingUrl.isNullOrBlank() && config.palNonceString.isNullOrBlank() && palNonceParams != null) {
            palRequestNonceManager(
                palNonceParams
            ) { palNonceString: String?, nonceManager, error ->
                nonceManager?.let {
                    logger.d("${logTag}NonceManager received")
                } ?: run {
                    logger.w("${logTag}Nonce request rejected, $error")
                }

                // initSession runs even when the nonce request is rejected, receiving a null
                // manager and whatever nonce string the callback supplied.
                threading.coroutineScope.launch {
                    initSession(config, palNonceString, nonceManager, reportSuccess, reportError)

                }
            }
        } else {
            // Uses the configured nonce string, possibly null, and no nonce manager.
            threading.coroutineScope.launch {
                initSession(config, config.palNonceString, null, reportSuccess, reportError)
            }
        }
    }

    /**
     * Set the logger level of the SDK
     *
     * @param logLevel the level of the logger
     */
    fun setLogLevel(logLevel: LogLevel) {
        logger.setLevel(logLevel)
    }
}
