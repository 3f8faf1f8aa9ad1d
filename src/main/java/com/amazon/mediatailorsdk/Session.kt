/*
 * Adds touch handling to SessionCommon. Clicks on the video or the player controls run on the
 * shared coroutine scope. While an ad is current, the event goes to the PAL nonce manager, but
 * only when that manager is the Android wrapper.
 */
package com.amazon.mediatailorsdk

import android.view.MotionEvent
import kotlinx.coroutines.launch

class Session(
    playbackUrl: String?,
    trackingUrl: String?, 
    palNonce: String?,
    private val palNonceManager: PalNonceManagerWrapper?,
    tracker: SessionTracker
) : SessionCommon(playbackUrl, trackingUrl, palNonce, tracker) {
    fun onVideoClick(event: MotionEvent) {
        threading.coroutineScope.launch {
            // Touches are only reported to PAL while an ad is playing
            if (tracker.getCurrentAd() != null) {
                (palNonceManager as? AndroidPalNonceManagerWrapper)?.sendAdTouch(event)
            }
            // Runs whether or not an ad is current, after any PAL touch report.
            tracker.onVideoClick()
        }
    }
    
    fun onPlayerControlClick(event: MotionEvent) {
        threading.coroutineScope.launch {
            if (tracker.getCurrentAd() != null) {
                (palNonceManager as? AndroidPalNonceManagerWrapper)?.sendAdTouch(event)
            }
        }
    }
}
