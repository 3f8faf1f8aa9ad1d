package com.amazon.mediatailorsdk

/**
 * This class contains the ad info like start time and duration.
 *
 */
internal class AdInfo (val start: Double, val duration: String?) {
}
