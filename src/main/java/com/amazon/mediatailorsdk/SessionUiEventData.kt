/*
 * Carries the optional payload of a session UI event. Every field defaults to null, so callers set
 * only the fields that apply.
 */
package com.amazon.mediatailorsdk

class SessionUiEventData(
    val adObject: AdObject? = null,
    val nonLinearAdsObject: NonLinearAdsObject? = null,
    val adElapsedTime: Double? = null,
    val adCountdown: AdCountdown? = null,
    val adClickthroughUrl: String? = null,
    val timeToNextAd: Double? = null,
    val failedAdTrackingInfoRequest : Boolean? = null
)
