/*
 * Shared defaults: the PAL values palRequestNonceManager falls back to when a request leaves them
 * null, plus tracking settings.
 */
package com.amazon.mediatailorsdk

// PAL
const val DEFAULT_OMID_PARTNER_NAME = "MediaTailor"
const val DEFAULT_OMID_PARTNER_VERSION = "1.0.0"
val DEFAULT_SUPPORTED_API_FRAMEWORKS = setOf(2, 9)

// Tracking playhead
const val DEFAULT_TRACKING_REQ_INTERVAL = 10.0
const val DEFAULT_INCOMING_AD_COUNTDOWN_INTERVAL = 5.0
const val MAX_PLAYHEAD_CONTINUITY_GAP = 2.5
const val DEFAULT_NONLINEAR_AD_DURATION = 5.0
