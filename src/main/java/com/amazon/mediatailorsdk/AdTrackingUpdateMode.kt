/*
 * Update modes, each carrying a lowercase string form kept for internal use.
 */
package com.amazon.mediatailorsdk

enum class AdTrackingUpdateMode(internal val modeString: String) {

    PLAYHEAD("playhead"),

    PAGINATION("pagination"),

    FULL("full")
}
