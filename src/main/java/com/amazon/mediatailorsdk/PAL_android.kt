/*
 * Wraps the PAL nonce loader for Android. palInit builds a loader from the consent settings and
 * stores it in a file-level variable. palRequestNonceManager then uses that loader to build a
 * nonce request and report the result through its callback. palInit must run before any request;
 * calling it again replaces the loader.
 */
package com.amazon.mediatailorsdk

import android.annotation.SuppressLint
import android.content.Context
import com.amazon.mediatailorsdk.logs.logger
import com.amazon.mediatailorsdk.utils.randomUUID
import com.google.ads.interactivemedia.pal.ConsentSettings
import com.google.ads.interactivemedia.pal.NonceLoader
import com.google.ads.interactivemedia.pal.NonceRequest

/**
 * Holds a Context, hence the lint suppression; both functions share this single loader.
 */
@SuppressLint("StaticFieldLeak")
private var currentNonceLoader: NonceLoader? = null

fun palInit(context: Context, consentSettings: PalConsentSettings) {
    val tag = "initPal: "
    val nonceLoader =
        NonceLoader(
            context,
            ConsentSettings.builder()
                .allowStorage(consentSettings.allowStorage)
                .directedForChildOrUnknownAge(consentSettings.directedForChildOrUnknownAge)
                .build()
        )
    // The warning is logged only when a loader already existed; the earlier one is simply dropped.
    currentNonceLoader?.let { _ -> logger.w(tag + "Resetting NonceLoader") }

    currentNonceLoader = nonceLoader
}

fun palRequestNonceManager(
    requestParams: PalNonceRequestParams,
    callback: (String?, PalNonceManagerWrapper?, String?) -> Unit
) {
    if (currentNonceLoader != null) {
        val builder = NonceRequest.builder()

        // Each optional parameter is set only when non-null, so unset fields keep the builder's
        // own defaults.
        requestParams.adWillAutoPlay?.let { builder.willAdAutoPlay(it) }
        requestParams.adWillPlayMuted?.let { builder.willAdPlayMuted(it) }
        requestParams.continuousPlayback?.let { builder.continuousPlayback(it) }
        requestParams.descriptionUrl?.let { builder.descriptionURL(it) }
        requestParams.iconsSupported?.let { builder.iconsSupported(it) }
        requestParams.nonceLengthLimit?.let { builder.nonceLengthLimit(it) }
        requestParams.playerType?.let { builder.playerType(it) }
        requestParams.playerVersion?.let { builder.playerVersion(it) }
        requestParams.ppid?.let { builder.ppid(it) }
        requestParams.videoHeight?.let { builder.videoPlayerHeight(it) }
        requestParams.videoWidth?.let { builder.videoPlayerWidth(it) }

        // Without a caller-supplied id, each request gets a fresh random UUID as its session id.
        builder.sessionId(requestParams.sessionId ?: randomUUID())

        builder.omidPartnerName(requestParams.omidPartnerName ?: DEFAULT_OMID_PARTNER_NAME)
        builder.omidPartnerVersion(requestParams.omidPartnerVersion ?: DEFAULT_OMID_PARTNER_VERSION)

        builder.supportedApiFrameworks(
            requestParams.supportedApiFrameworks ?: DEFAULT_SUPPORTED_API_FRAMEWORKS
        )
        // The callback takes (nonce, wrapper, null) on success or (null, null, error text) on
        // failure.
        currentNonceLoader?.loadNonceManager(builder.build())?.addOnSuccessListener { nonceManager ->
            callback(nonceManager.nonce, AndroidPalNonceManagerWrapper(nonceManager), null)
        }?.addOnFailureListener { error -> callback(null, null, error.toString()) }
    } else {
        // Same callback shape as a load failure, so callers handle both cases alike.
        callback(null, null, "PAL isn't initialized")
    }
}
