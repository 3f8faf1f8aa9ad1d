/*
 * Android nonce request parameters. Build adds a PlatformSignalCollector field to the common
 * optional fields. build hands the builder to the private constructor: the base class copies the
 * common fields and this class copies the collector. A field that is never set stays null.
 * palRequestNonceManager then leaves it out, or substitutes a default for session id, OMID partner
 * name and version, and API frameworks.
 */
package com.amazon.mediatailorsdk

import com.google.ads.interactivemedia.pal.PlatformSignalCollector

/**
 * Instances come only from Builder.build, because the constructor is private.
 */
class PalNonceRequestParams private constructor(builder: Builder) : PalNonceRequestParamsCommon(builder) {
    
	/** [Android Only] An object that can be used to collect PAL signals */
    val platformSignalCollector: PlatformSignalCollector? = builder.platformSignalCollector

    /**
	* PalNonceRequestParams Builder
	*/
	class Builder: PalNonceRequestParamsCommonBuilder() {
        
        /** An object that can be used to collect PAL signals */
        var platformSignalCollector: PlatformSignalCollector? = null
            /**
             * Null unless set through platformSignalCollector(value).
             */
            private set

        /**
        * Set adWillAutoPlay
        */
        override fun adWillAutoPlay(value: Boolean) = apply { super.adWillAutoPlay(value) }

        /**
        * Set adWillPlayMuted
        */
        override fun adWillPlayMuted(value: Boolean) = apply { super.adWillPlayMuted(value) }

        /**
        * Set continuousPlayback
        */
        override fun continuousPlayback(value: Boolean) = apply { super.continuousPlayback(value) }

        /**
        * Set descriptionUrl
        */
        override fun descriptionUrl(value: String) = apply { super.descriptionUrl(value) }

        /**
        * Set iconsSupported
        */
        override fun iconsSupported(value: Boolean) = apply { super.iconsSupported(value) }

        /**
        * Set nonceLengthLimit 
        */
        override fun nonceLengthLimit(value: Int) = apply { super.nonceLengthLimit(value) }

        /**
        * Set omidPartnerName 
        */
        override fun omidPartnerName(value: String) = apply { super.omidPartnerName(value) }

        /**
        * Set omidPartnerVersion 
        */
        override fun omidPartnerVersion(value: String) = apply { super.omidPartnerVersion(value) }

        /**
        * Set playerType
        */
        override fun playerType(value: String) = apply { super.playerType(value) }

        /**
        * Set playerVersion 
        */
        override fun playerVersion(value: String) = apply { super.playerVersion(value) }

        /**
        * Set ppid
        */
        override fun ppid(value: String) = apply { super.ppid(value) }

        /**
        * Set sessionId
        */
        override fun sessionId(value: String) = apply { super.sessionId(value) }

        /**
        * Set supportedApiFrameworks
        */
        override fun supportedApiFrameworks(value: Set<Int>) = apply {
            // Like every setter here, a later call overwrites the earlier value instead of
            // merging.
            super.supportedApiFrameworks(value)
        }

        /**
        * Set videoHeight
        */
        override fun videoHeight(value: Int) = apply { super.videoHeight(value) }

        /**
        * Set videoWidth
        */
        override fun videoWidth(value: Int) = apply { super.videoWidth(value) }

        /**
        * Set platformSignalCollector
        */
        fun platformSignalCollector(value: PlatformSignalCollector) = apply {
            // Assigned directly because this field belongs to this Builder, not to the common base
            // builder.
            platformSignalCollector = value
        }

        /**
        * Build method that returns the [PalNonceRequestParams] object
        */
        fun build() = PalNonceRequestParams(this)
	}
}
