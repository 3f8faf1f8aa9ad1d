/*
 * Stand-in for Google PAL's NonceLoader, which is not served here. It makes the nonce from the
 * request and the consent settings: a URL-safe Base64 SHA-256 digest of them, cut to the request's
 * nonce length limit. A limit below 1 fails the task.
 */
package com.google.ads.interactivemedia.pal

import android.content.Context
import com.google.android.gms.tasks.Task
import java.security.MessageDigest
import java.util.Base64

class NonceLoader(context: Context, private val consentSettings: ConsentSettings) {
    fun loadNonceManager(request: NonceRequest): Task<NonceManager> {
        val limit = request.parameters["nonceLengthLimit"] as Int? ?: Int.MAX_VALUE
        if (limit < 1) return Task(null, IllegalArgumentException("nonceLengthLimit $limit"))
        val input = "${request.parameters};storage=${consentSettings.allowStorage};" +
            "child=${consentSettings.directedForChildOrUnknownAge}"
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        val nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        return Task(NonceManager(nonce.take(limit)), null)
    }
}
