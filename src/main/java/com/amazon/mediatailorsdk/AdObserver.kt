/*
 * Callback base class whose methods all do nothing by default, so a subclass overrides only the ad
 * events it needs. Linear ads are reported with AdData, and non-linear ads with NonLinearAdsData.
 * Start and progress callbacks carry the ad's elapsed time and the playhead, while beacon
 * responses carry the tracking event, its URL and a status.
 */
package com.amazon.mediatailorsdk

open class AdObserver {

  open fun onTrackingInfoResponse(failed: Boolean) {
    // Do nothing
  }

  open fun onNewAd(adData: AdData, isReplacement: Boolean) {
    // Do nothing
  }

    open fun onNewNonLinearAds(adData: NonLinearAdsData) {
        // Do nothing
    }

    open fun onAdLoad(adData: AdData) {
    // Do nothing
  }

  open fun onAdStart(adData: AdData, adElapsedTime: Double, playhead: Double) {
    // Do nothing
  }

    open fun onNonLinearAdsStart(adData: NonLinearAdsData, adElapsedTime: Double, playhead: Double) {
        // Do nothing
    }

  open fun onAdEnd(adData: AdData) {
    // Do nothing
  }

  open fun onNonLinearAdsEnd(adData: NonLinearAdsData) {
    // Do nothing
  }

  open fun onAdProgress(adData: AdData, adElapsedTime: Double, playhead: Double) {
    // Do nothing
  }

  open fun onAdClick(adData: AdData) {
    // Do nothing
  }

    open fun onAdTrackingEvent(adData: AdData, adTrackingEvent: AdTrackingEvent) {
        // Do nothing
    }

    open fun onAdBeaconResponse(adData: AdData, beaconInfo: AdData.TrackingEvent, beaconUrl: String, status: Int) {
        // Do nothing
    }

}
