/*
 * Builds a Session from playback and tracking URLs, optional PAL nonce or nonce manager, and a
 * tracker.
 */
@file:JvmName("Session_androidKt")

package com.amazon.mediatailorsdk

fun createSessionObject(
    playbackUrl: String?,
    trackingUrl: String?,
    palNonce: String?,
    palNonceManager: PalNonceManagerWrapper?,
    tracker: SessionTracker
): Session = Session(
    playbackUrl,
    trackingUrl,
    palNonce,
    palNonceManager,
    tracker
)
