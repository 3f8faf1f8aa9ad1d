package com.amazon.mediatailorsdk

/**
 * This class contains the ad data object.
 *
 */
class AdObject(
    val adData : AdData,
    val adClickthroughUrl: String?,
    /**
     * The time to seek to for video ad skip
     */
    val targetPlayheadForAdSkip: Double?
) {

}
