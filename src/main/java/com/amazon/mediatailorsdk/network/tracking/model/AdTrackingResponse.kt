/*
 * Describes a tracking response as a tree for kotlinx.serialization to decode. The root holds
 * avails and non-linear avails, each avail holds linear ads and non-linear ad groups, and the leaf
 * elements reuse AdData and NonLinearAdsData types. Every property is a nullable var that defaults
 * to null, so a key missing from the input leaves its field null and callers must null-check each
 * level.
 */
package com.amazon.mediatailorsdk.network.tracking.model

import com.amazon.mediatailorsdk.AdBreakTrackingEvent
import com.amazon.mediatailorsdk.AdData
import com.amazon.mediatailorsdk.NonLinearAdsData
import kotlinx.serialization.Serializable

@Serializable
class AdTrackingResponse {
    /**
     * NonLinearAvail repeats these fields but has no duration fields and no ads list.
     */
    @Serializable
    class Avail {
        /**
         * Times come both as text and as Double seconds, and nothing here derives one from the
         * other or checks that they agree.
         */
        var startTime: String? = null
        var startTimeInSeconds: Double? = null
        var availProgramDateTime: String? = null
        var duration: String? = null
        var adMarkerDuration: String? = null
        var durationInSeconds: Double? = null
        var availId: String? = null
        var ads: Array<Ad>? = null
        var nonLinearAdsList: Array<NonLinearAds>? = null
        var adBreakTrackingEvents: Array<AdBreakTrackingEvent>? = null
    }

    @Serializable
    class NonLinearAvail {
        var startTime: String? = null
        var startTimeInSeconds: Double? = null
        var availProgramDateTime: String? = null
        var availId: String? = null
        var nonLinearAdsList: Array<NonLinearAds>? = null
        var adBreakTrackingEvents: Array<AdBreakTrackingEvent>? = null
    }

    @Serializable
    class Ad {
        var startTime: String? = null
        var startTimeInSeconds: Double? = null
        var adProgramDateTime: String? = null
        var duration: String? = null
        var durationInSeconds: Double? = null
        var adId: String? = null
        var adParameters: String? = null
        var adSystem: String? = null
        var adTitle: String? = null
        var adVerifications: Array<AdData.AdVerification>? = null
        var icons: Array<AdData.Icon>? = null
        var companionAds: Array<AdData.CompanionAd>? = null
        var creativeId: String? = null
        var creativeSequence: String? = null
        var extensions: Array<AdData.Extension>? = null
        var trackingEvents: Array<AdData.TrackingEvent>? = null
        var vastAdId: String? = null
        var skipOffset: String? = null
    }

    @Serializable
    class NonLinearAds {
        var nonLinearAdList: Array<NonLinearAdsData.NonLinearAd>? = null
        var extensions: Array<NonLinearAdsData.Extension>? = null
        var trackingEvents: Array<NonLinearAdsData.TrackingEvent>? = null
    }

    var avails: Array<Avail>? = null
    var nonLinearAvails: Array<NonLinearAvail>? = null
    var dashAvailabilityStartTime: String? = null
    var nextToken: String? = null
}
