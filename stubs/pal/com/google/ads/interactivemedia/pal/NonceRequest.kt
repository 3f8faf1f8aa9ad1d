/*
 * Stand-in for Google PAL's NonceRequest, which is not served here: the request parameters that
 * were set on its builder, by name.
 */
package com.google.ads.interactivemedia.pal

/**
 * Keeps each builder setting by name in a sorted map, with supportedApiFrameworks as a sorted
 * list, so equal settings print the same whatever the call order; a repeated setter keeps its last
 * value.
 */
class NonceRequest private constructor(val parameters: Map<String, Any>) {
    class Builder internal constructor() {
        private val parameters = sortedMapOf<String, Any>()

        private fun set(name: String, value: Any) = apply { parameters[name] = value }

        fun willAdAutoPlay(value: Boolean) = set("willAdAutoPlay", value)
        fun willAdPlayMuted(value: Boolean) = set("willAdPlayMuted", value)
        fun continuousPlayback(value: Boolean) = set("continuousPlayback", value)
        fun descriptionURL(value: String) = set("descriptionURL", value)
        fun iconsSupported(value: Boolean) = set("iconsSupported", value)
        fun nonceLengthLimit(value: Int) = set("nonceLengthLimit", value)
        fun playerType(value: String) = set("playerType", value)
        fun playerVersion(value: String) = set("playerVersion", value)
        fun ppid(value: String) = set("ppid", value)
        fun videoPlayerHeight(value: Int) = set("videoPlayerHeight", value)
        fun videoPlayerWidth(value: Int) = set("videoPlayerWidth", value)
        fun sessionId(value: String) = set("sessionId", value)
        fun omidPartnerName(value: String) = set("omidPartnerName", value)
        fun omidPartnerVersion(value: String) = set("omidPartnerVersion", value)
        fun supportedApiFrameworks(value: Set<Int>) = set("supportedApiFrameworks", value.sorted())
        fun build() = NonceRequest(parameters.toMap())
    }

    companion object {
        fun builder() = Builder()
    }
}
