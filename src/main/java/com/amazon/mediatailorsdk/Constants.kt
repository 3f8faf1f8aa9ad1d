package com.amazon.mediatailorsdk

const val DEFAULT_OMID_PARTNER_NAME = "MediaTailor"
const val DEFAULT_OMID_PARTNER_VERSION = "1.0.0"

val DEFAULT_SUPPORTED_API_FRAMEWORKS = setOf(2, 9)

/**
 * These interval values are in seconds.
 */
const val DEFAULT_TRACKING_REQ_INTERVAL = 10.0

const val DEFAULT_INCOMING_AD_COUNTDOWN_INTERVAL = 5.0

// The most segments between the last non-stitched manifest segment and the first stitched ad segment.
const val MAX_PLAYHEAD_CONTINUITY_GAP = 2
