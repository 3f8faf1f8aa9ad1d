/*
 * Implements a playback session that keeps the session's URLs and nonce and passes every player
 * signal to a SessionTracker. Calls that feed or query the tracker are launched as coroutines on
 * the shared threading scope, so they return at once and the tracker does the work later. Listener
 * and observer registration goes straight to the tracker on the caller's thread. Query results
 * come back only through receiver callbacks.
 */
package com.amazon.mediatailorsdk

import com.amazon.mediatailorsdk.network.tracking.model.AdTrackingResponse
import kotlinx.coroutines.launch

open class SessionCommon internal constructor(playbackUrl: String?, trackingUrl: String?, palNonce: String?, tracker: SessionTracker) {
    val playbackUrl: String? = playbackUrl

    val trackingUrl: String? = trackingUrl

    val palNonce: String? = palNonce

    internal val tracker: SessionTracker = tracker

    /**
     * Returns before the tracker has handled the data, and a null response is passed on unchanged.
     */
    fun updateAdTrackingInfo(data: AdTrackingResponse?) {
        threading.coroutineScope.launch {
            tracker.updateAdTrackingInfo(data)
        }
    }

    /**
     * requestInterval is passed on as given, including null, and the tracker decides what null
     * means.
     */
    fun startUpdatingAdTrackingInfo(requestInterval: Double?) {
        threading.coroutineScope.launch {
            tracker.startUpdatingAdTrackingInfo(requestInterval)
        }
    }

    fun stopUpdatingAdTrackingInfo() {
        threading.coroutineScope.launch {
            tracker.stopUpdatingAdTrackingInfo()
        }
    }

    fun onPlayheadUpdate(playhead: Double, programDateTime: Double?) {
        threading.coroutineScope.launch {
            tracker.onPlayheadUpdate(playhead, programDateTime)
        }
    }

    fun onPlaybackRateUpdate(rate: Double) {
        threading.coroutineScope.launch {
            tracker.onPlaybackRateUpdate(rate)
        }
    }

    fun onPlaybackEvent(playbackEvent: PlaybackEvent) {
        threading.coroutineScope.launch {
            tracker.onPlaybackEvent(playbackEvent)
        }
    }

    fun onAdClickthrough() {
        threading.coroutineScope.launch {
            tracker.onAdClickthrough()
        }
    }

    fun onAdSkip() {
        threading.coroutineScope.launch {
            tracker.onAdSkip()
        }
    }

    /**
     * This is not launched, so the listener is already registered when the call returns.
     */
    fun addUiEventListener(event: SessionUiEvent, listener: (SessionUiEvent, SessionUiEventData) -> Unit) {
        tracker.addUiEventListener(event, listener)
    }

    fun removeUiEventListener(event: SessionUiEvent, listener: (SessionUiEvent, SessionUiEventData) -> Unit) {
        tracker.removeUiEventListener(event, listener)
    }

    fun addAdObserver(adObserver: AdObserver) {
        tracker.addAdObserver(adObserver)
    }

    fun removeAdObserver(adObserver: AdObserver) {
        tracker.removeAdObserver(adObserver)
    }


    /**
     * receiver is called inside the launched coroutine, not on the caller's stack, and only after
     * getAllAds returns.
     */
    fun getAllAds(receiver: (List<AdData>) -> Unit) {
        threading.coroutineScope.launch {
            val allAds = tracker.getAllAds()
            receiver(allAds)
        }
    }

    /**
     * includeOffTimelineAds goes to the tracker, which chooses which ads the list holds.
     */
    fun getAllNonLinearAds(receiver: (List<NonLinearAdsData>) -> Unit, includeOffTimelineAds: Boolean) {
        threading.coroutineScope.launch {
            val allNonLinearAds = tracker.getAllNonLinearAds(includeOffTimelineAds)
            receiver(allNonLinearAds)
        }
    }
    
    /**
     * The body is empty, so neither coroutines already launched nor tracker updates are touched
     * here.
     */
    fun destroy() {}
}
