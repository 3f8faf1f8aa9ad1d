/*
 * Collects optional session feature settings through a chaining Builder whose build copies the
 * current values into a fixed SessionFeatures. Setters for overlay avails and reporting mode turn
 * their input into a stored string or leave the field null.
 */
package com.amazon.mediatailorsdk

import kotlinx.serialization.json.JsonElement

/// Feature settings of a session, set through its builder
class SessionFeatures private constructor(
    builder: Builder
) {
    /**
     * Null means the feature was not set or was set to its default, as chosen by the builder's
     * setters.
     */
    val overlayAvails: String? = builder.overlayAvails
    val adSignaling: Boolean? = builder.adSignaling
    val reportingMode: String? = builder.reportingMode
    val extra: Map<String, JsonElement>? = builder.extra

    class Builder{
        var overlayAvails: String? = null
            private set
        var adSignaling: Boolean? = null
            private set
        var reportingMode: String? = null
            private set
        var extra: Map<String, JsonElement>? = null
            private set

        // Only a disabled overlay avail setting is stored; enabled leaves it unset
        fun overlayAvails(value: Boolean) = apply { this.overlayAvails = if (value) null else "off" }
        fun adSignaling(value: Boolean) = apply { this.adSignaling = value }
        /**
         * Only SERVER stores its modeString; any other mode sets null, so choosing SERVER and then
         * another mode clears the earlier value.
         */
        fun reportingMode(value: SessionReportingMode) = apply { this.reportingMode = if (value == SessionReportingMode.SERVER) value.modeString else null }
        fun extra(value: Map<String, JsonElement>) = apply { this.extra = value }

        fun build(): SessionFeatures = SessionFeatures(this)
    }
}
