/*
 * Holds the settings for starting and tracking a session, built only through the nested Builder.
 * Each setter on Builder stores one non-null value and returns the same builder so calls can be
 * chained; build then passes the builder to the private constructor, which reads every property
 * once. Any setting never set stays null in the result, so readers must treat null as "not
 * configured".
 */
package com.amazon.mediatailorsdk

/**
 * The constructor is private, so Builder.build is the only way to make an instance, and every
 * field is fixed once construction ends.
 */
class SessionConfiguration private constructor(
    builder: Builder
) {
    /**
     * Each value is read from the builder at construction, so later setter calls on the same
     * builder do not change this instance; map and object values keep the same references the
     * builder held.
     */
    val sessionInitUrl: String? = builder.sessionInitUrl
    val sessionInitHeaders: Map<String, String>? = builder.sessionInitHeaders
    val sessionInitTimeout: Long? = builder.sessionInitTimeout
    val sessionInitMaxRetries: UInt? = builder.sessionInitMaxRetries
    val userAgent: String? = builder.userAgent
    val sessionFeatures: SessionFeatures? = builder.sessionFeatures
    val playerParams: Map<String, String>? = builder.playerParams
    val originParams: Map<String, String>? = builder.originParams
    val palNonceString: String? = builder.palNonceString
    val palNonceRequestParams: PalNonceRequestParams? = builder.palNonceRequestParams
    val trackingUrl: String? = builder.trackingUrl
    val defaultTrackingRequestInterval: Double? = builder.defaultTrackingRequestInterval
    val incomingAdCountdownInterval: Double? = builder.incomingAdCountdownInterval
    val adTrackingUpdateMode: AdTrackingUpdateMode? = builder.adTrackingUpdateMode
    val disableNoninteractiveClientSideBeaconing: Boolean? = builder.disableNoninteractiveClientSideBeaconing
    val detectAdRemoval: Boolean? = builder.detectAdRemoval

    /**
     * A builder can be reused: calling build again after more setter calls yields a new
     * configuration that reflects the updated values.
     */
    class Builder{
        /**
         * The private setter lets callers read what has been set so far but change it only through
         * the chaining methods below.
         */
        var sessionInitUrl: String? = null
            private set
        var sessionInitHeaders: Map<String, String>? = null
            private set
        var sessionInitTimeout: Long? = null
            private set
        var sessionInitMaxRetries: UInt? = null
            private set
        var userAgent: String? = null
            private set
        var sessionFeatures: SessionFeatures? = null
            private set
        var playerParams: Map<String, String>? = null
            private set
        var originParams: Map<String, String>? = null
            private set
        var palNonceString: String? = null
            private set
        var palNonceRequestParams: PalNonceRequestParams? = null
            private set
        var trackingUrl: String? = null
            private set
        var defaultTrackingRequestInterval: Double? = null
            private set
        var incomingAdCountdownInterval: Double? = null
            private set
        var adTrackingUpdateMode: AdTrackingUpdateMode? = null
            private set
        var disableNoninteractiveClientSideBeaconing: Boolean? = null
            private set
        var detectAdRemoval: Boolean? = null
            private set

        /**
         * Every setter takes a non-null value, so once a setting is set it can be overwritten but
         * never cleared back to null on this builder.
         */
        fun sessionInitUrl(value: String) = apply { this.sessionInitUrl = value }
        fun sessionInitHeaders(value: Map<String, String>) = apply { this.sessionInitHeaders = value }
        fun sessionInitTimeout(value: Long) = apply { this.sessionInitTimeout = value }
        fun sessionInitMaxRetries(value: UInt) = apply { this.sessionInitMaxRetries = value }
        fun userAgent(value: String) = apply { this.userAgent = value }
        fun sessionFeatures(value: SessionFeatures) = apply { this.sessionFeatures = value }
        fun playerParams(value: Map<String, String>) = apply { this.playerParams = value }
        fun originParams(value: Map<String, String>) = apply { this.originParams = value }
        fun palNonceString(value: String) = apply { this.palNonceString = value }
        fun palNonceRequestParams(value: PalNonceRequestParams) = apply { this.palNonceRequestParams = value }
        fun trackingUrl(value: String) = apply { this.trackingUrl = value }
        fun defaultTrackingRequestInterval(value: Double) = apply { this.defaultTrackingRequestInterval = value }
        fun incomingAdCountdownInterval(value: Double) = apply { this.incomingAdCountdownInterval = value }
        fun adTrackingUpdateMode(value: AdTrackingUpdateMode) = apply { this.adTrackingUpdateMode = value }
        fun disableNoninteractiveClientSideBeaconing(value: Boolean) = apply { this.disableNoninteractiveClientSideBeaconing = value }
        fun detectAdRemoval(value: Boolean) = apply { this.detectAdRemoval = value }

        /**
         * The builder itself is passed in, not a snapshot, which is why the constructor must read
         * all values before returning.
         */
        fun build(): SessionConfiguration = SessionConfiguration(this)
    }
}
