/*
 * Stand-in for Google PAL's NonceManager, which is not served here: it holds the nonce and keeps,
 * in order, the player signals it was sent, logging each one, so that a run can show them.
 */
package com.google.ads.interactivemedia.pal

import android.util.Log
import android.view.MotionEvent
import java.util.Collections

class NonceManager internal constructor(val nonce: String) {
    val signals: MutableList<String> = Collections.synchronizedList(ArrayList())

    private fun keep(signal: String) {
        signals.add(signal)
        Log.i("PAL", "NonceManager got $signal")
    }

    fun sendPlaybackStart() = keep("playbackStart")
    fun sendPlaybackEnd() = keep("playbackEnd")
    fun sendAdClick() = keep("adClick")
    fun sendAdTouch(event: MotionEvent) = keep("adTouch(${event.x}, ${event.y})")
}
