/*
 * Holds one non-linear ad avail: the timing values go to AdDataCommon, and the rest is optional
 * arrays of ads, extensions and tracking events. The nested classes are kotlinx.serialization
 * types whose properties all default to null, so a decoded payload that omits a key leaves that
 * field null. Their setters are internal, so code outside this module can only read them.
 */
package com.amazon.mediatailorsdk

import kotlinx.serialization.Serializable

/**
 * start, startDate and duration are plain constructor parameters passed to AdDataCommon and not
 * stored here. Every array may be null, so callers must check before iterating.
 */
class NonLinearAdsData(
    start: Double,
    startDate: Double,
    duration: Double,
    val availId: String?,
    val nonlinearAvail: Boolean,
    val nonLinearAdList: Array<NonLinearAd>?,
    val extensions: Array<Extension>?,
    val trackingEvents: Array<TrackingEvent>?,
    val adBreakTrackingEvents: Array<AdBreakTrackingEvent>?
) : AdDataCommon(start, startDate, duration) {
    /**
     * Width, height, expanded sizes and minSuggestedDuration stay as strings as received; only
     * durationInSeconds, scalable and maintainAspectRatio are typed, and all of them can be null.
     */
    @Serializable
    class NonLinearAd {
        var durationInSeconds: Double? = null
            internal set
        var adId: String? = null
            internal set
        var adParameters: String? = null
            internal set
        var adSystem: String? = null
            internal set
        var adTitle: String? = null
            internal set
        var creativeId: String? = null
            internal set
        var creativeAdId: String? = null
            internal set
        var creativeSequence: String? = null
            internal set
        var width: String? = null
            internal set
        var height: String? = null
            internal set
        var expandedWidth: String? = null
            internal set
        var expandedHeight: String? = null
            internal set
        var scalable: Boolean? = null
            internal set
        var maintainAspectRatio: Boolean? = null
            internal set
        var minSuggestedDuration: String? = null
            internal set
        var apiFramework: String? = null
            internal set
        var staticResource: String? = null
            internal set
        var staticResourceCreativeType: String? = null
            internal set
        var iFrameResource: String? = null
            internal set
        var htmlResource: String? = null
            internal set
        var clickThrough: String? = null
            internal set
        var clickTracking: String? = null
            internal set
        var clickTrackingId: String? = null
            internal set
    }

    /**
     * Content and type are kept as raw strings, with no parsing or validation here.
     */
    @Serializable
    class Extension {
        var content: String? = null
            internal set
        var type: String? = null
            internal set
    }

    /**
     * The trackingEvents field holds instances of this nested class, not AdBreakTrackingEvent.
     * beaconUrls may be null or empty, and consumers must handle both.
     */
    @Serializable
    class TrackingEvent {
        var beaconUrls: Array<String>? = null
            internal set
        var durationInSeconds: Double? = null
            internal set
        var eventId: String? = null
            internal set
        var eventProgramDateTime: String? = null
            internal set
        var eventType: String? = null
            internal set
        var startTimeInSeconds: Double? = null
            internal set
    }
}
