/*
 * Turns ad playback callbacks into UI events and delivers them to listeners registered per event
 * key. A linear ad start stores an AdObject and a skip offset, and the later progress, click and
 * end callbacks reuse them. A non-linear start stores its own object in the same way. Changes to
 * the listener map and event deliveries both run as coroutines on the main dispatcher, so the map
 * is only touched from the main thread.
 */
package com.amazon.mediatailorsdk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.max

class SessionUiEventManager: AdObserver() {

    /**
     * Set in onAdStart and cleared after AD_END is dispatched, so it stays null between ads.
     */
    private var adObject: AdObject? = null
    private var nonLinearAdsObject: NonLinearAdsObject? = null
    /**
     * A negative value marks the current ad as not skippable, because every skip check requires
     * zero or more.
     */
    private var skipOffset: Double = -1.0
    /**
     * Makes AD_CAN_SKIP fire at most once per ad. It is reset on each ad start.
     */
    private var canSkip: Boolean = false

    /**
     * Keyed by event.key. Each list holds distinct listener instances in registration order, and
     * delivery follows that order.
     */
    private val allUiEventListeners: HashMap<String, ArrayList<(
        SessionUiEvent,
        SessionUiEventData
    ) -> Unit>> = hashMapOf()

    /**
     * The third AdObject argument is the playhead where the ad ends: playhead 100, duration 30 and
     * elapsed 10 give 120.
     */
    private fun adObjectFromAdData(
        adData: AdData,
        adElapsedTime: Double,
        playhead: Double
    ): AdObject = AdObject(
        adData,
        adData.videoClickThrough,
        playhead + adData.duration - adElapsedTime
    )

    // Remaining time of the ad, of the whole avail (if known) and until the ad can be skipped (if skippable)
    private fun adCountdownFromAdData(
        adData: AdData,
        adElapsedTime: Double
    ): AdCountdown = AdCountdown(
        adData.duration - adElapsedTime,
        if (adData.availDuration != null && adData.inAvailStartOffset != null)
            adData.availDuration - adData.inAvailStartOffset - adElapsedTime else null,
        if (this.skipOffset >= 0) max(0.0, this.skipOffset - adElapsedTime) else null
    )

    fun dispatchEvent(
        event: SessionUiEvent,
        data: SessionUiEventData
    ) {
        // Main.immediate runs delivery inline when already on the main thread and otherwise posts
        // it. The data is built before launch, so clearing adObject afterwards does not change it.
        threading.coroutineScope.launch(Dispatchers.Main.immediate) {
            if (allUiEventListeners.containsKey(event.key)) {
                val list = allUiEventListeners[event.key]
                if (list != null) {
                    // A listener that calls add or remove only posts its change, because those use
                    // Dispatchers.Main without immediate, so this list is not altered mid-loop.
                    for (listener in list) {
                        listener(event, data)
                    }
                }
            }
        }

    }

    /**
     * Only the last data field is set, and it carries whether the tracking request failed.
     */
    override fun onTrackingInfoResponse(failed: Boolean) = dispatchEvent(
        SessionUiEvent.AD_TRACKING_INFO_RESPONSE,
        SessionUiEventData(null, null, null, null, null, null, failed)
    )

    override fun onAdStart(adData: AdData, adElapsedTime: Double, playhead: Double) {
        this.adObject = this.adObjectFromAdData(
            adData,
            adElapsedTime,
            playhead
        )
        // Skip state restarts per ad: the offset comes from the new ad, and clearing canSkip lets
        // AD_CAN_SKIP fire again.
        this.skipOffset = adData.skipOffset
        this.canSkip = false
        // Countdown example: duration 30 with elapsed 10 leaves 20. An avail of 90 with in-avail
        // offset 30 leaves 50. A skip offset of 5 gives 0, never a negative value.
        this.dispatchEvent(
            SessionUiEvent.AD_START,
            SessionUiEventData(
                this.adObject,
                null,
                adElapsedTime,
                this.adCountdownFromAdData(adData, adElapsedTime),
                null,
                null,
                null
            )
        )
    }

    override fun onAdEnd(adData: AdData) {
        this.dispatchEvent(
            SessionUiEvent.AD_END,
            SessionUiEventData(
                this.adObject,
                null,
                null,
                null,
                null,
                null,
                null
            )
        )
        // Cleared only after dispatching, so AD_END still carries the ending ad.
        this.adObject = null
    }

    override fun onAdProgress(adData: AdData, adElapsedTime: Double, playhead: Double) {
        this.dispatchEvent(
            SessionUiEvent.AD_PROGRESS,
            SessionUiEventData(
                this.adObject,
                null,
                adElapsedTime,
                this.adCountdownFromAdData(adData, adElapsedTime),
                null,
                null,
                null
            )
        )

        // Fires when elapsed time first reaches the offset: with offset 5, progress at 4.8 does
        // nothing and 5.1 fires.
        if (!this.canSkip && this.skipOffset >= 0 && adElapsedTime >= this.skipOffset) {
            this.canSkip = true
            this.dispatchEvent(
                SessionUiEvent.AD_CAN_SKIP,
                SessionUiEventData(
                    this.adObject,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
                )
            )

        }
    }

    override fun onAdClick(adData: AdData) {
        // The URL comes from the stored AdObject, not from adData, so it is null when no ad start
        // was seen.
        this.dispatchEvent(SessionUiEvent.AD_CLICK, SessionUiEventData(
            this.adObject,
            null,
            null,
            null,
            this.adObject?.adClickthroughUrl,
            null,
            null
        ))
    }

    override fun onNonLinearAdsStart(
        adData: NonLinearAdsData,
        adElapsedTime: Double,
        playhead: Double
    ) {
        this.nonLinearAdsObject = NonLinearAdsObject(adData)
        this.dispatchEvent(SessionUiEvent.NONLINEAR_AD_START, SessionUiEventData(
            null,
            this.nonLinearAdsObject,
            adElapsedTime,
            null,
            null,
            null,
            null
        ))
    }

    override fun onNonLinearAdsEnd(adData: NonLinearAdsData) {
        this.dispatchEvent(SessionUiEvent.NONLINEAR_AD_END, SessionUiEventData(
            null,
            this.nonLinearAdsObject,
            null,
            null,
            null,
            null,
            null
        ))
        // Reset after dispatch so NONLINEAR_AD_END still carries the ending object.
        this.nonLinearAdsObject = null
    }

    fun addEventListener(event: SessionUiEvent, listener: (SessionUiEvent, SessionUiEventData) -> Unit) {
        // Registration is posted, so an event dispatched right after this call on the main thread
        // can reach listeners before this one is added.
        threading.coroutineScope.launch(Dispatchers.Main) {
            if (allUiEventListeners.containsKey(event.key)) {
                val listenerList = allUiEventListeners[event.key]!!
                if (listenerList.indexOf(listener) < 0) {
                    listenerList.add(listener)
                }
            } else {
                allUiEventListeners[event.key] =
                    arrayListOf(listener)
            }
        }

    }

    fun removeEventListener(event: SessionUiEvent, listener: (SessionUiEvent, SessionUiEventData) -> Unit) {
        threading.coroutineScope.launch(Dispatchers.Main) {
            if (allUiEventListeners.containsKey(event.key)) {
                val listenerList = allUiEventListeners[event.key]!!
                // Matching uses equality, so only the same lambda instance given to
                // addEventListener is removed. Unknown keys or listeners are ignored.
                val index = listenerList.indexOf(listener)
                if (index >= 0) {
                    listenerList.removeAt(index)
                }
            }
        }

    }
}
