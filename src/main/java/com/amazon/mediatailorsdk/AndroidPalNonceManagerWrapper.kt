/*
 * Forwards each PalNonceManagerWrapper call directly to the wrapped PAL NonceManager. sendAdTouch
 * is an extra method outside the interface that passes an Android MotionEvent through.
 */
package com.amazon.mediatailorsdk

import android.view.MotionEvent
import com.google.ads.interactivemedia.pal.NonceManager

class AndroidPalNonceManagerWrapper internal constructor(
    private val nonceManager: NonceManager
) : PalNonceManagerWrapper {
    override val nonce: String get() = nonceManager.nonce

    override fun sendPlaybackStart() = nonceManager.sendPlaybackStart()

    override fun sendPlaybackEnd() = nonceManager.sendPlaybackEnd()

    override fun sendAdClick() = nonceManager.sendAdClick()

    fun sendAdTouch(event: MotionEvent) = nonceManager.sendAdTouch(event)
}
