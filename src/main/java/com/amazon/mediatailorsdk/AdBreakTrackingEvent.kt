/*
 * Serializable holder for an ad break event's type and beacon URLs.
 */
package com.amazon.mediatailorsdk

import kotlinx.serialization.Serializable

@Serializable
class AdBreakTrackingEvent {
    var beaconUrls: Array<String>? = null
        internal set

    var eventType: String? = null
        internal set
}
