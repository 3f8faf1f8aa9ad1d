/*
 * Enumerates session UI events, each with a string key.
 */
package com.amazon.mediatailorsdk

/**
 * debugName defaults to key, and no entry overrides it, so the two are always equal.
 */
enum class SessionUiEvent(val key: String, val debugName: String = key) {
    AD_START("ad_start"),
    AD_END("ad_end"),
    AD_PROGRESS("ad_progress"),
    AD_CLICK("ad_click"),
    AD_CAN_SKIP("ad_can_skip"),
    AD_INCOMING("ad_incoming"),
    NONLINEAR_AD_START("nonlinear_ad_start"),
    NONLINEAR_AD_END("nonlinear_ad_end"),
    AD_TRACKING_INFO_RESPONSE("ad_tracking_info_response")
}
