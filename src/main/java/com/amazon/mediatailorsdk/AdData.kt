/*
 * Turns raw tracking-response ads into AdData and NonLinearAdsData records, returning null when
 * the raw data cannot give a usable duration. createAdData sorts the ad's tracking events, pulling
 * out the click-through URL and recording quartile offsets through setQuartileEventOffset. It then
 * builds the record and appends verifications and icons parsed from its extensions.
 * createNonLinearAdsData derives one duration covering all non-linear creatives. Both log the
 * result under the shared tag.
 */
package com.amazon.mediatailorsdk

import com.amazon.mediatailorsdk.logs.logger
import com.amazon.mediatailorsdk.network.tracking.model.AdTrackingResponse
import com.amazon.mediatailorsdk.utils.isoDateTimeStringToEpochSeconds
import com.amazon.mediatailorsdk.utils.isoTimeStringToSeconds
import kotlin.math.max
import kotlinx.serialization.Serializable

private val tag = "adData: "

internal fun createAdData(
    adStart: Double,
    availId: String,
    availAdIndex: Int,
    availAdCount: Int,
    availStart: Double?,
    availDuration: Double?,
    availMarkedDuration: Double?,
    adBreakTrackingEvents: Array<AdBreakTrackingEvent>?,
    adRawData: AdTrackingResponse.Ad,
): AdData? {
    // A missing duration counts as 0.0, so an absent duration and a non-positive one both make the
    // function return null before any other parsing.
    val adDuration = adRawData.durationInSeconds ?: 0.0
    if (adDuration <= 0.0) {
        logger.w("${tag}Invalid or missing ad duration")
        return null
    }

    val adStartDate = isoDateTimeStringToEpochSeconds(adRawData.adProgramDateTime)
    val skipOffset = isoTimeStringToSeconds(adRawData.skipOffset)

    // Slots hold the first quartile, midpoint, third quartile and complete offsets in seconds from
    // ad start; a slot stays 0.0 when its event is absent or out of range.
    val quartileEventOffsets: DoubleArray = doubleArrayOf(0.0, 0.0, 0.0, 0.0)

    var videoClickThrough: String? = null
    // Click-through events are dropped from the kept list and only the first URL of each is read,
    // so a later click-through event overwrites an earlier one; null trackingEvents leaves
    // videoEvents null.
    val videoEvents = adRawData.trackingEvents?.filter { trackingEvent ->
        if (trackingEvent.eventType == AdBeaconType.CLICK_THROUGH.type) {
            val urls = trackingEvent.beaconUrls
            if (urls?.isNotEmpty() == true) videoClickThrough = urls[0]
            return@filter false
        }
        val eventType = trackingEvent.eventType
        if (eventType == AdBeaconType.FIRST_QUARTILE.type) {
            setQuartileEventOffset(adStart, adDuration, quartileEventOffsets, 0, trackingEvent.startTimeInSeconds)
        } else if (eventType == AdBeaconType.MID_POINT.type) {
            setQuartileEventOffset(adStart, adDuration, quartileEventOffsets, 1, trackingEvent.startTimeInSeconds)
        } else if (eventType == AdBeaconType.THIRD_QUARTILE.type) {
            setQuartileEventOffset(adStart, adDuration, quartileEventOffsets, 2, trackingEvent.startTimeInSeconds)
        } else if (eventType == AdBeaconType.COMPLETE.type) {
            setQuartileEventOffset(adStart, adDuration, quartileEventOffsets, 3, trackingEvent.startTimeInSeconds)
        }

        return@filter true
    }

    // Null when availStart is unknown; for example availStart 60.0 and adStart 75.0 give 15.0.
    val adOffsetInAvail = availStart?.let { adStart - it }
    // An unparsable or absent start date becomes 0.0 and an absent skip offset becomes -1.0.
    val ad = AdData(
        start = adStart,
        startDate = adStartDate ?: 0.0,
        duration = adDuration,
        skipOffset = skipOffset ?: -1.0,
        playCount = 0,
        availId = availId,
        availAdIndex = availAdIndex,
        availAdCount = availAdCount,
        availStart = availStart,
        availDuration = availDuration,
        availMarkedDuration = availMarkedDuration,
        inAvailStartOffset = adOffsetInAvail,
        videoClickThrough = videoClickThrough,
        quartileEventOffsets = quartileEventOffsets.toTypedArray(),
        adId = adRawData.adId,
        adParameters = adRawData.adParameters,
        adSystem = adRawData.adSystem,
        adTitle = adRawData.adTitle,
        adVerifications = adRawData.adVerifications,
        icons = adRawData.icons,
        companionAds = adRawData.companionAds,
        creativeId = adRawData.creativeId,
        creativeSequence = adRawData.creativeSequence,
        extensions = adRawData.extensions,
        trackingEvents = videoEvents?.toTypedArray(),
        adBreakTrackingEvents = adBreakTrackingEvents,
        vastAdId = adRawData.vastAdId,
    )

    // add ext adVerifications
    ad.extensions?.let { exts ->
        val adVerifications = arrayListOf<AdData.AdVerification>()
        val icons = arrayListOf<AdData.Icon>()
        exts.forEach { ext ->
            val type = ext.type
            val content = ext.content
            // Extensions lacking a type or content are skipped, and types not matched by the when
            // are ignored.
            if (type == null || content == null) return@forEach
            when (type) {
                "AdVerifications" -> adVerificationFromExtension(content)?.let {
                    adVerifications.add(it)
                }
                "companion_about_this_ad", "IconClickFallbackImages" ->
                    adChoicesFromExtension(content)?.let {
                        icons.addAll(it)
                    }
            }
        }
        if (adVerifications.isNotEmpty()) {
            // Entries already on the raw ad are inserted ahead of the extension-derived ones, and
            // the array is replaced only when some extension produced at least one item; the same
            // holds for icons below.
            ad.adVerifications?.let { adVerifications.addAll(0, it.toList()) }
            ad.adVerifications = adVerifications.toTypedArray()
        }
        if (icons.isNotEmpty()) {
            ad.icons?.let { icons.addAll(0, it.toList()) }
            ad.icons = icons.toTypedArray()
        }
    }

    logger.d("${tag}New AdData (${adDuration}s @ ${adStart}s / $adStartDate)\n=> $ad")

    return ad
}

internal fun createNonLinearAdsData(
    adStart: Double,
    adStartDate: Double,
    availId: String?,
    adBreakTrackingEvents: Array<AdBreakTrackingEvent>?,
    adRawData: AdTrackingResponse.NonLinearAds,
    nonlinearAvail: Boolean,
): NonLinearAdsData? {
    val adList = adRawData.nonLinearAdList
    if (adList == null || adList.isEmpty()) {
        logger.w("${tag}Invalid or empty nonLinearAdList")
        return null
    }
    // Each creative contributes its positive duration, or else its parsed minimum suggested
    // duration, and the largest wins; for example one creative with no duration and a minimum of
    // 10 seconds plus another of 8.0 gives 10.0.
    var adDuration: Double = adList.fold(0.0) { result, ad ->
        val duration = ad.durationInSeconds ?: 0.0
        if (duration > 0.0) {
            return@fold max(result, duration)
        }
        val minDuration = isoTimeStringToSeconds(ad.minSuggestedDuration) ?: 0.0
        return@fold max(result, minDuration)
    }
    // When no creative yields a positive duration, a fixed 5.0 seconds is used, so this function
    // never rejects an ad for its duration.
    if (adDuration <= 0.0) {
        // TODO: design default NonLinearAds ad duration
        adDuration = DEFAULT_NONLINEAR_AD_DURATION
    }

    val ad = NonLinearAdsData(
        start = adStart,
        startDate = adStartDate,
        duration = adDuration,
        availId = availId,
        nonlinearAvail = nonlinearAvail,
        nonLinearAdList = adRawData.nonLinearAdList,
        extensions = adRawData.extensions,
        trackingEvents = adRawData.trackingEvents,
        adBreakTrackingEvents = adBreakTrackingEvents,
    )
    logger.d("${tag}New NonLinearAdsData (${adDuration}s @ ${adStart}s / ${adStartDate}s)\n=> $ad")
    return ad
}

/**
 * Stores an event's offset from ad start in the given slot; a null start time leaves the slot
 * unchanged.
 */
private fun setQuartileEventOffset(adStart: Double, duration: Double, quartileEventOffsets: DoubleArray, index: Int, eventStartTime: Double?) {
    if (eventStartTime == null) return
    // With adStart 100.0 and duration 30.0, an event at 107.5 stores 7.5, one at 130.005 still
    // passes the 0.01 tolerance, and one at exactly 100.0 is rejected because the offset must be
    // strictly positive.
    val offset = eventStartTime - adStart

    // Filter out quartile events outside the ad's range
    if (!(offset > 0.0 && offset < duration + 0.01)) {
        return // Silently ignore out-of-range events
    }

    quartileEventOffsets[index] = offset
}

/*
 * Holds the metadata of one ad. The constructor fixes most values and hands start, startDate and
 * duration to AdDataCommon. Four properties stay writable only inside the module. Nested classes
 * mirror the nested parts of an ad: verification, icon, companion, extension and tracking records.
 * Each is @Serializable, has a no-argument constructor and null fields, so kotlinx.serialization
 * can build it from input that leaves out any key. Code in the same module sets or replaces their
 * properties after construction, and code outside can only read them.
 */
public class AdData(
    start: Double,
    startDate: Double,
    duration: Double,
    public val skipOffset: Double,
    playCount: Int,
    public val availId: String,
    public val availAdIndex: Int,
    availAdCount: Int,
    public val availStart: Double?,
    public val availDuration: Double?,
    public val availMarkedDuration: Double?,
    public val inAvailStartOffset: Double?,
    public val videoClickThrough: String?,
    public val quartileEventOffsets: Array<Double>?,
    public val adId: String?,
    public val adParameters: String?,
    public val adSystem: String?,
    public val adTitle: String?,
    adVerifications: Array<AdVerification>?,
    icons: Array<Icon>?,
    public val companionAds: Array<CompanionAd>?,
    public val creativeId: String?,
    public val creativeSequence: String?,
    public val extensions: Array<Extension>?,
    public val trackingEvents: Array<TrackingEvent>?,
    public val adBreakTrackingEvents: Array<AdBreakTrackingEvent>?,
    public val vastAdId: String?,
) : AdDataCommon(start, startDate, duration) {
    /**
     * Starts at the constructor value. The internal setter lets module code change it later while
     * public callers can only read it; availAdCount, adVerifications and icons follow the same
     * rule.
     */
    public var playCount: Int = playCount
        internal set

    public var availAdCount: Int = availAdCount
        internal set

    /**
     * The array passed in is stored as is, not copied. A caller that keeps it can still change its
     * elements even though the setter is internal.
     */
    public var adVerifications: Array<AdVerification>? = adVerifications
        internal set

    public var icons: Array<Icon>? = icons
        internal set

    /**
     * Like every nested type here, its properties default to null, so kotlinx.serialization treats
     * them as optional and a decoded object may have any subset set. Readers must null-check each
     * one.
     */
    @Serializable
    public class AdVerification {
        public var executableResource: Array<ExecutableResource>? = null
            internal set
        public var javaScriptResource: Array<JavaScriptResource>? = null
            internal set
        /**
         * Resolves to AdVerification.TrackingEvent, the event and uri pair below, not the outer
         * TrackingEvent with beaconUrls and timing fields.
         */
        public var trackingEvents: Array<TrackingEvent>? = null
            internal set
        public var vendor: String? = null
            internal set
        public var verificationParameters: String? = null
            internal set

        /**
         * The empty parentheses give a public no-argument constructor. The decoder or module code
         * then fills the properties through the internal setters.
         */
        @Serializable
        public class ExecutableResource() {
            public var apiFramework: String? = null
                internal set
            public var language: String? = null
                internal set
            public var type: String? = null
                internal set
            public var uri: String? = null
                internal set
        }

        @Serializable
        public class JavaScriptResource() {
            public var apiFramework: String? = null
                internal set
            public var browserOptional: String? = null
                internal set
            public var uri: String? = null
                internal set
        }

        @Serializable
        public class TrackingEvent() {
            public var event: String? = null
                internal set
            public var uri: String? = null
                internal set
        }
    }

    @Serializable
    public class Icon() {
        public var program: String? = null
            internal set
        public var width: String? = null
            internal set
        public var height: String? = null
            internal set
        public var xPosition: String? = null
            internal set
        public var yPosition: String? = null
            internal set
        public var apiFramework: String? = null
            internal set
        public var duration: String? = null
            internal set
        public var offset: String? = null
            internal set
        public var pxratio: String? = null
            internal set
        public var staticResource: String? = null
            internal set
        /**
         * Icon carries both a single staticResource string and a list of typed StaticResource
         * entries. Neither is derived from the other, so either, both or none may be set.
         */
        public var staticResources: Array<StaticResource>? = null
            internal set
        public var iconClicks: IconClicks? = null
            internal set

        /**
         * Uses the same single-plus-list resource pair as Icon and reuses Icon.StaticResource for
         * the list.
         */
        @Serializable
        public class IconClickFallbackImage() {
            public var width: String? = null
                internal set
            public var height: String? = null
                internal set
            public var altText: String? = null
                internal set
            public var staticResource: String? = null
                internal set
            public var staticResources: Array<StaticResource>? = null
                internal set
        }

        /**
         * Groups one click-through target with any number of fallback images. Icon.iconClicks
         * stays null unless this object is set.
         */
        @Serializable
        public class IconClicks() {
            public var iconClickThrough: String? = null
                internal set
            public var iconClickFallbackImages: Array<IconClickFallbackImage>? = null
                internal set
        }

        @Serializable
        public class StaticResource() {
            public var creativeType: String? = null
                internal set
            public var uri: String? = null
                internal set
        }
    }

    @Serializable
    public class CompanionAd() {
        public var adParameters: String? = null
            internal set
        public var altText: String? = null
            internal set
        public var attributes: Attributes? = null
            internal set
        public var companionClickThrough: String? = null
            internal set
        public var companionClickTracking: String? = null
            internal set
        public var htmlResource: String? = null
            internal set
        public var iFrameResource: String? = null
            internal set
        public var sequence: String? = null
            internal set
        public var staticResource: String? = null
            internal set
        /**
         * Resolves to CompanionAd.TrackingEvent, which has eventType and beaconUrls but none of
         * the timing fields of the outer TrackingEvent.
         */
        public var trackingEvents: Array<TrackingEvent>? = null
            internal set

        @Serializable
        public class Attributes() {
            public var adSlotId: String? = null
                internal set
            public var apiFramework: String? = null
                internal set
            public var assetHeight: String? = null
                internal set
            public var assetWidth: String? = null
                internal set
            public var expandedHeight: String? = null
                internal set
            public var expandedWidth: String? = null
                internal set
            public var height: String? = null
                internal set
            public var id: String? = null
                internal set
            public var pxratio: String? = null
                internal set
            public var renderingMode: String? = null
                internal set
            public var width: String? = null
                internal set
        }

        /**
         * Has the same two fields as part of the outer TrackingEvent but is a separate type.
         * Values must be copied field by field to move between them.
         */
        @Serializable
        public class TrackingEvent() {
            public var beaconUrls: Array<String>? = null
                internal set
            public var eventType: String? = null
                internal set
        }
    }

    /**
     * Keeps content and type as raw strings. Nothing here parses content.
     */
    @Serializable
    public class Extension() {
        public var content: String? = null
            internal set
        public var type: String? = null
            internal set
    }

    /**
     * The record type of the trackingEvents constructor parameter and its property. Times are
     * Double seconds, while eventProgramDateTime stays a String, so any date conversion is left to
     * the reader.
     */
    @Serializable
    public class TrackingEvent() {
        public var beaconUrls: Array<String>? = null
            internal set
        /**
         * Nullable like the rest, so an event without a duration decodes with null here rather
         * than zero.
         */
        public var durationInSeconds: Double? = null
            internal set
        public var eventId: String? = null
            internal set
        public var eventProgramDateTime: String? = null
            internal set
        public var eventType: String? = null
            internal set
        public var startTimeInSeconds: Double? = null
            internal set
    }
}
