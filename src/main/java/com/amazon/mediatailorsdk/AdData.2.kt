/*
 * Holds the metadata of one ad. The constructor fixes most values and hands start, startDate and
 * duration to AdDataCommon. Four properties stay writable only inside the module. Nested classes
 * mirror the nested parts of an ad: verification, icon, companion, extension and tracking records.
 * Each is @Serializable, has a no-argument constructor and null fields, so kotlinx.serialization
 * can build it from input that leaves out any key. Code in the same module sets or replaces their
 * properties after construction, and code outside can only read them.
 */
package com.amazon.mediatailorsdk

import kotlinx.serialization.Serializable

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
