/*
 * Collects optional settings for a PAL nonce request through chained setter calls, each storing
 * its value on this builder and returning the same instance. Every property starts null, meaning
 * not set, and can only be changed through its setter method, though anyone can read it. The
 * constructor is protected, so instances come only from subclasses, which may also override any
 * setter.
 */
package com.amazon.mediatailorsdk

open class PalNonceRequestParamsCommonBuilder protected constructor() {

    /**
     * Written with an explicit body and return, unlike the apply-based setters, but it behaves the
     * same way: it assigns the value and hands back this builder.
     */
    open fun ppid(value: String): PalNonceRequestParamsCommonBuilder {
        this.ppid = value
        return this
    }

    /**
     * No range check is made, so any Int, including zero or a negative number, is stored as given.
     */
    open fun nonceLengthLimit(value: Int) = 
        apply { this.nonceLengthLimit = value }
    
    open fun descriptionUrl(value: String) = 
        apply { this.descriptionUrl = value }
    
    open fun playerType(value: String) = 
        apply { this.playerType = value }
    
    open fun playerVersion(value: String) = 
        apply { this.playerVersion = value }

    var adWillAutoPlay: Boolean? = null
        private set

    var adWillPlayMuted: Boolean? = null
        private set

    var continuousPlayback: Boolean? = null
        private set

    var descriptionUrl: String? = null
        private set

    var iconsSupported: Boolean? = null
        private set

    var nonceLengthLimit: Int? = null
        private set

    var omidPartnerName: String? = null
        private set

    var omidPartnerVersion: String? = null
        private set

    var playerType: String? = null
        private set

    var playerVersion: String? = null
        private set

    var ppid: String? = null
        private set

    var sessionId: String? = null
        private set

    /**
     * Holds the passed set reference itself, so later changes to a mutable set passed here show
     * through this property.
     */
    var supportedApiFrameworks: Set<Int>? = null
        private set

    var videoHeight: Int? = null
        private set

    var videoWidth: Int? = null
        private set

    open fun adWillAutoPlay(value: Boolean) = 
        apply { this.adWillAutoPlay = value }
    
    open fun adWillPlayMuted(value: Boolean) = 
        apply { this.adWillPlayMuted = value }
    
    open fun continuousPlayback(value: Boolean) = 
        apply { this.continuousPlayback = value }
    
    open fun iconsSupported(value: Boolean) = 
        apply { this.iconsSupported = value }
    
    open fun omidPartnerName(value: String) = 
        apply { this.omidPartnerName = value }
    
    open fun omidPartnerVersion(value: String) = 
        apply { this.omidPartnerVersion = value }
    
    open fun sessionId(value: String) = 
        apply { this.sessionId = value }
    
    open fun supportedApiFrameworks(value: Set<Int>) = 
        apply { this.supportedApiFrameworks = value }
    
    open fun videoHeight(value: Int) = 
        apply { this.videoHeight = value }
    
    open fun videoWidth(value: Int) = 
        apply { this.videoWidth = value }
    
}
