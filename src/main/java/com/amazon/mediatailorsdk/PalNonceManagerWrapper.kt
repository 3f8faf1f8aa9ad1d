/*
 * Platform-neutral view of a PAL nonce manager: its nonce plus playback and click signals.
 */
package com.amazon.mediatailorsdk

interface PalNonceManagerWrapper {
    val nonce: String

    fun sendPlaybackStart()
    fun sendPlaybackEnd()
    fun sendAdClick()
}
