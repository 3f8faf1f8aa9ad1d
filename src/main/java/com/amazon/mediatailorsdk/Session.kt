/*
 * Adds touch handling to SessionCommon. Clicks on the video or the player controls run on the
 * shared coroutine scope. While an ad is current, the event goes to the PAL nonce manager, but
 * only when that manager is the Android wrapper.
 */
package com.amazon.mediatailorsdk

import android.view.MotionEvent
import com.amazon.mediatailorsdk.logs.logger
import com.amazon.mediatailorsdk.network.NetworkClient
import com.amazon.mediatailorsdk.network.session.SessionInitUseCase
import com.amazon.mediatailorsdk.network.session.model.SessionInitRequest
import com.amazon.mediatailorsdk.utils.absoluteUrl
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class Session(
    playbackUrl: String?,
    trackingUrl: String?, 
    palNonce: String?,
    private val palNonceManager: PalNonceManagerWrapper?,
    tracker: SessionTracker
) : SessionCommon(playbackUrl, trackingUrl, palNonce, tracker) {
    fun onVideoClick(event: MotionEvent) {
        threading.coroutineScope.launch {
            // Touches are only reported to PAL while an ad is playing
            if (tracker.getCurrentAd() != null) {
                (palNonceManager as? AndroidPalNonceManagerWrapper)?.sendAdTouch(event)
            }
            // Runs whether or not an ad is current, after any PAL touch report.
            tracker.onVideoClick()
        }
    }
    
    fun onPlayerControlClick(event: MotionEvent) {
        threading.coroutineScope.launch {
            if (tracker.getCurrentAd() != null) {
                (palNonceManager as? AndroidPalNonceManagerWrapper)?.sendAdTouch(event)
            }
        }
    }
}

/*
 * Builds a playback session from a SessionConfiguration. When an init URL is set, it builds a JSON
 * body from origin params and session features, and query params from the PAL nonce and player
 * params. It sends that request on the shared coroutine scope, using the configured timeout and
 * retry limit. It then resolves the returned manifest and tracking URLs against the init URL and
 * passes either a Session or an error code to the callbacks. Without an init URL it skips the
 * network and builds the session from the configured tracking URL.
 */
/**
 * Returns before any network request completes, because the request runs in a launched coroutine;
 * without an init URL, reportSuccess is called directly within this call.
 */
internal suspend fun initSession(
    config: SessionConfiguration,
    palNonce: String?,
    palNonceManager: PalNonceManagerWrapper?,
    reportSuccess: (Session, String) -> Job,
    reportError: (errCode: Int, errDescription: String) -> Job
) {
    val sessionInitUrl = config.sessionInitUrl
    // A null timeout falls back to 30000 and a null retry limit falls back to 7.
    val sessionInitTimeout = config.sessionInitTimeout ?: 30000L
    val sessionInitMaxRetries = config.sessionInitMaxRetries ?: 7u

    val userAgent = config.userAgent
    // The user agent is set on NetworkClient before the request is launched, so the init request
    // sends it.
    userAgent?.let { NetworkClient.setUserAgent(userAgent) }

    // A null or blank init URL takes the no-network branch at the bottom.
    if (!sessionInitUrl.isNullOrBlank()) {
        // Prepare the session init payload
        val jsonMap = HashMap<String, JsonElement>()

        // Set the origin params
        val originParams = config.originParams
        originParams?.let {
            val mappedOriginParams = it.mapValues { (_, value) -> JsonPrimitive(value) }
            // Origin params are added first, so any feature key with the same name, added below,
            // replaces them.
            jsonMap += mappedOriginParams
        }

        // Set the session features; an overwrite of the origin params
        val sessionFeatures = config.sessionFeatures
        sessionFeatures?.let {
            sessionFeatures.overlayAvails?.let {
                jsonMap["overlayAvails"] = JsonPrimitive(it)
            }

            sessionFeatures.adSignaling?.let {
                // Only true adds the key, and the flag is a string, e.g. true yields
                // {"adSignaling": {"enabled": "true"}}; false or null leaves the key out.
                if (it) {
                    jsonMap["adSignaling"] = JsonObject(
                        mapOf(
                            "enabled" to JsonPrimitive("true")
                        )
                    )
                }
            }

            sessionFeatures.reportingMode?.let {
                jsonMap["reportingMode"] = JsonPrimitive(it)
            }

            sessionFeatures.extra?.let {
                // Extra entries are applied last, so they override both origin params and the
                // named features when keys clash.
                jsonMap.putAll(it)
            }
        }

        val queryParamsMap = HashMap<String, String>()
        // Set the PAL NONCE value
        if (!palNonce.isNullOrBlank()) {
            // A player param with the key givn is put afterwards and replaces the nonce.
            queryParamsMap["givn"] = palNonce
        }

        // Set all player parameters
        val playerParams = config.playerParams
        playerParams?.let {
            queryParamsMap.putAll(it)
        }

        // The Jobs returned by reportSuccess and reportError are not awaited here.
        threading.coroutineScope.launch {
            logger.d("createSession: Request sent to URL '$sessionInitUrl'")
            val sessionInitUseCase = SessionInitUseCase(network)
            val data = SessionInitRequest(
                rootParams = jsonMap,
                playerParams = queryParamsMap
            )
            val resource = sessionInitUseCase(
                sessionInitUrl = sessionInitUrl,
                data = data,
                extraHeaders = config.sessionInitHeaders,
                timeout = sessionInitTimeout,
                maxRetry = sessionInitMaxRetries.toInt()
            )
            if (resource.isSuccess) {
                var tempPlaybackUrl: String? = null
                // The configured tracking URL is the fallback when the response has none, but the
                // playback URL has no fallback.
                var tempTrackingUrl = config.trackingUrl

                val response = resource.data
                if (response != null) {
                    response.manifestUrl?.let { manifestUrl ->
                        tempPlaybackUrl = absoluteUrl(manifestUrl, sessionInitUrl)
                    }
                    response.trackingUrl?.let { trackingUrl ->
                        tempTrackingUrl = absoluteUrl(trackingUrl, sessionInitUrl)
                    }
                }

                val absolutePlaybackUrl = tempPlaybackUrl
                val absoluteTrackingUrl = tempTrackingUrl
                // Both URLs are required, e.g. a successful response without manifestUrl still
                // reports INVALID_INIT_RESPONSE.
                if (absolutePlaybackUrl.isNullOrBlank() || absoluteTrackingUrl.isNullOrBlank()) {
                    reportError(
                        SessionErrorCode.INVALID_INIT_RESPONSE.value,
                        "Invalid session response"
                    )
                } else {
                    val sessionTracker = createSessionTracker(absoluteTrackingUrl, palNonceManager, config)

                    reportSuccess(
                        createSessionObject(
                            tracker = sessionTracker,
                            playbackUrl = absolutePlaybackUrl,
                            trackingUrl = absoluteTrackingUrl,
                            palNonce = palNonce,
                            palNonceManager = palNonceManager
                        ), "Successful session response"
                    )
                }
            } else {
                // Any failed resource returned by the use case maps to FAILED_INIT_RESPONSE.
                reportError(
                    SessionErrorCode.FAILED_INIT_RESPONSE.value,
                    "Session init failed"
                )
            }
        }
    } else {
        // This branch never has a playback URL.
        val absolutePlaybackUrl: String? = null
        val absoluteTrackingUrl = config.trackingUrl
        // The tracker receives the configured tracking URL even when it is null.
        val sessionTracker = createSessionTracker(absoluteTrackingUrl, palNonceManager, config)

        // Success is reported even without a tracking URL; only the message text differs.
        reportSuccess(
            createSessionObject(
                tracker = sessionTracker,
                playbackUrl = absolutePlaybackUrl,
                trackingUrl = absoluteTrackingUrl,
                palNonce = palNonce,
                palNonceManager = palNonceManager
            ),
            "Session initialized " + if (absoluteTrackingUrl.isNullOrBlank()) "without 'trackingUrl'" else "elsewhere"
        )
    }
}
