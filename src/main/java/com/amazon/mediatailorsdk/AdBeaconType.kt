/*
 * Lists the ad beacon kinds, pairing each one with the event-type string it goes by and whether it
 * counts as noninteractive.
 */
package com.amazon.mediatailorsdk

/**
 * noninteractive defaults to false, so only entries that pass true are flagged.
 */
enum class AdBeaconType(val type: String, val noninteractive: Boolean  = false) {
    IMPRESSION("impression", true),
    CLICK_THROUGH("clickThrough"),
    CLICK_TRACKING("clickTracking"),
    ERROR("error"),
    MUTE("mute"),
    UNMUTE("unmute"),
    PAUSE("pause"),
    RESUME("resume"),
    REWIND("rewind"),
    SKIP("skip"),
    PLAYER_EXPAND("playerExpand"),
    PLAYER_COLLAPSE("playerCollapse"),
    FULLSCREEN("fullscreen"),
    EXIT_FULLSCREEN("exitFullscreen"),

    NOT_USED("notUsed"),
    /**
     * Loaded, start, the quartile points and complete are flagged noninteractive playback
     * milestones, along with impression above and creativeView below.
     */
    LOADED("loaded", true),
    START("start", true),
    FIRST_QUARTILE("firstQuartile", true),
    MID_POINT("midpoint", true),
    THIRD_QUARTILE("thirdQuartile", true),
    COMPLETE("complete", true),
    OTHER_AD_INTERACTION("otherAdInteraction"),
    PROGRESS("progress"),
    CLOSE_LINEAR("closeLinear"),
    CREATIVE_VIEW("creativeView", true),
    ACCEPT_INVITATION("acceptInvitation"),
    AD_EXPAND("adExpand"),
    AD_COLLAPSE("adCollapse"),
    MINIMIZE("minimize"),
    CLOSE("close"),
    OVERLAY_VIEW_DURATION("overlayViewDuration")

}
