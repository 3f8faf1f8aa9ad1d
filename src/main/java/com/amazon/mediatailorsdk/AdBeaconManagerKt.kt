/*
 * Factory that builds an AdBeaconManager from the noninteractive-beacon switch and the per-URL
 * response callback.
 */
@file:JvmName("AdBeaconManagerKt")

package com.amazon.mediatailorsdk

internal fun createAdBeaconManager(disableNoninteractiveBeacons: Boolean,
                                   onAdBeaconResponse: (AdData, AdData.TrackingEvent, String, Int) -> Unit): AdBeaconManager {
    return AdBeaconManager(disableNoninteractiveBeacons, onAdBeaconResponse)
}
