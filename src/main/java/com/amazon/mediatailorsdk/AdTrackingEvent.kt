package com.amazon.mediatailorsdk

/**
 * The `AdTrackingEvent` enumeration defines events related to the tracking of advertisements.
 *
 * @property debugName A string representing the debug name of the event.
 * @property beacons An array of `AdBeaconType` associated with the event.
 */
enum class AdTrackingEvent(
    val debugName: String,
    val beacons: Array<AdBeaconType>
) {
    /**
     * Triggered the first time the ad is played for the user.
     */
    IMPRESSION(
        "IMPRESSION",
        arrayOf(
            AdBeaconType.IMPRESSION
        )
    ),

    /**
     * Triggered when the user clicks on the ad.
     */
    CLICK_THROUGH(
        "CLICK_THROUGH",
        arrayOf(
            AdBeaconType.CLICK_TRACKING
        )
    ),

    /**
     * Triggered when an ad is preloaded successfully.
     */
    LOADED(
        "LOADED",
        arrayOf(
            AdBeaconType.LOADED
        )
    ),

    /**
     * Triggered when the ad starts playing.
     */
    START(
        "START",
        arrayOf(
            AdBeaconType.START,
            AdBeaconType.CREATIVE_VIEW
        )
    ),

    /**
     * Triggered at the first quartile (25%) of the ad.
     */
    FIRST_QUARTILE(
        "FIRST_QUARTILE",
        arrayOf(
            AdBeaconType.FIRST_QUARTILE
        )
    ),

    /**
     * Triggered at the midpoint (50%) of the ad.
     */
    MID_POINT(
        "MID_POINT",
        arrayOf(
            AdBeaconType.MID_POINT
        )
    ),

    /**
     * Triggered at the third quartile (75%) of the ad.
     */
    THIRD_QUARTILE(
        "THIRD_QUARTILE",
        arrayOf(
            AdBeaconType.THIRD_QUARTILE
        )
    ),

    /**
     * Triggered when the ad has finished playing.
     */
    COMPLETE(
        "COMPLETE",
        arrayOf(
            AdBeaconType.COMPLETE
        )
    ),

    /**
     * Triggered when the user skips the ad.
     */
    SKIP(
        "SKIP",
        arrayOf(
            AdBeaconType.SKIP
        )
    ),

    /**
     * Triggered when the ad is paused.
     */
    PAUSE(
        "PAUSE",
        arrayOf(
            AdBeaconType.PAUSE
        )
    ),

    /**
     * Triggered when the ad is resumed after being paused.
     */
    RESUME(
        "RESUME",
        arrayOf(
            AdBeaconType.RESUME
        )
    ),

    /**
     * Triggered when the user mutes the ad.
     */
    MUTE(
        "MUTE",
        arrayOf(
            AdBeaconType.MUTE
        )
    ),

    /**
     * Triggered when the user unmutes the ad.
     */
    UNMUTE(
        "UNMUTE",
        arrayOf(
            AdBeaconType.UNMUTE
        )
    ),

    /**
     * Triggered when the ad enters fullscreen mode.
     */
    FULLSCREEN(
        "FULLSCREEN",
        arrayOf(
            AdBeaconType.FULLSCREEN,
            AdBeaconType.PLAYER_EXPAND
        )
    ),

    /**
     * Triggered when the ad exits fullscreen mode.
     */
    EXIT_FULLSCREEN(
        "EXIT_FULLSCREEN",
        arrayOf(
            AdBeaconType.EXIT_FULLSCREEN,
            AdBeaconType.PLAYER_COLLAPSE
        )
    )
}
