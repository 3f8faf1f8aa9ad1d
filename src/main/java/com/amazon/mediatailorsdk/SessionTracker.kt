/*
 * Builds a SessionTracker and may fire its first tracking request. It also defines the quartile
 * tracking events in playback order.
 */
package com.amazon.mediatailorsdk

/**
 * Creates a tracker and, unless the tracking request interval is negative,
 * requests the ad tracking info right away.
 */
internal suspend fun createSessionTracker(
    trackingUrl: String?,
    palNonceManager: PalNonceManagerWrapper?,
    config: SessionConfiguration,
): SessionTracker? =
    SessionTracker(trackingUrl, palNonceManager, config).also { sessionTracker ->
        if (sessionTracker.trackingRequestInterval >= 0.0) {
            sessionTracker.requestAdTrackingInfo(0.0)
        }
    }

/**
 * Ordered by playback progress, from the first quartile through completion.
 */
var adTrackingQuartileEvents = arrayOf(
    AdTrackingEvent.FIRST_QUARTILE,
    AdTrackingEvent.MID_POINT,
    AdTrackingEvent.THIRD_QUARTILE,
    AdTrackingEvent.COMPLETE
)
