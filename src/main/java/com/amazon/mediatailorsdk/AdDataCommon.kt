/*
 * Timing shared by linear and non-linear ads: start and duration on the playback timeline, and the
 * program date of the start in epoch seconds (0 when unknown), which tracking may fill in later.
 */
package com.amazon.mediatailorsdk

open class AdDataCommon(
    val start: Double,
    startDate: Double,
    val duration: Double
) {
    var startDate: Double = startDate
        internal set
}
