/*
 * Bridges the SDK to Google PAL. palInit stores a NonceLoader in a file-level variable, and
 * palRequestNonceManager turns request parameters into a NonceRequest on that loader, so palInit
 * must run first. Results arrive asynchronously through the callback with either the nonce and
 * manager wrapper set or only the error string.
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
 * Shared by both functions; the loader is built from a Context, hence the suppressed static-field
 * lint warning.
 */
@SuppressLint("StaticFieldLeak")
private var currentNonceLoader: NonceLoader? = null


/**
 * Initialize PAL. Should be called before starting the stream.
 *
 * @param context (Context) application context
 * @param consentSettings (PalConsentSettings) PAL consent settings
 */
internal fun palInit(
    context: Context,
    consentSettings: PalConsentSettings
) {
    val logTag = "initPal: "

    // Both consent flags are copied into the PAL ConsentSettings.
    val nonceLoader: NonceLoader = NonceLoader(
        context,
        ConsentSettings
            .builder()
            .allowStorage(consentSettings.allowStorage)
            .directedForChildOrUnknownAge(consentSettings.directedForChildOrUnknownAge)
            .build()
    )

    // A second palInit call replaces the existing loader; the warning only records the reset.
    if(currentNonceLoader != null) logger.w(logTag + "Resetting NonceLoader")

    currentNonceLoader = nonceLoader
}

/**
 * Request nonce manager.
 * This function is asynchronous. Upon completion it calls the supplied callback with a
 * [err] object in case of an error or a [nonceManager] object in case of success.
 * 
 * @param requestParams (PalNonceRequestParams) nonce request parameters object (See [PalNonceRequestParams.Builder])
 * @param callback (function) callback function that is called upon completion
 */
internal fun palRequestNonceManager(
    requestParams: PalNonceRequestParams,
    callback: (nonce: String?, nonceManager: PalNonceManagerWrapper?, err: String?) -> Unit
) {

    // With no loader, the callback receives only an error string and no nonce or manager.
    if(currentNonceLoader == null) {
        callback(null, null, "PAL isn't initialized")
        return
    }
    
    val parsedRequest = NonceRequest.builder()
    // Optional fields are passed only when non-null, so PAL's own defaults apply otherwise.
    requestParams.adWillAutoPlay?.let { parsedRequest.willAdAutoPlay(it) }
    requestParams.adWillPlayMuted?.let { parsedRequest.willAdPlayMuted(it) }
    requestParams.continuousPlayback?.let { parsedRequest.continuousPlayback(it) }
    requestParams.descriptionUrl?.let { parsedRequest.descriptionURL(it) }
    requestParams.iconsSupported?.let { parsedRequest.iconsSupported(it) }
    requestParams.nonceLengthLimit?.let { parsedRequest.nonceLengthLimit(it) }
    requestParams.playerType?.let { parsedRequest.playerType(it) }
    requestParams.playerVersion?.let { parsedRequest.playerVersion(it) }
    requestParams.ppid?.let { parsedRequest.ppid(it) }
    requestParams.videoHeight?.let { parsedRequest.videoPlayerHeight(it) }
    requestParams.videoWidth?.let { parsedRequest.videoPlayerWidth(it) }
    // These four always get a value: a fresh random UUID as session id, or the ConstantsKt
    // defaults, such as API frameworks {2, 9}.
    parsedRequest.sessionId(requestParams.sessionId ?: randomUUID())
    parsedRequest.omidPartnerName(requestParams.omidPartnerName ?: DEFAULT_OMID_PARTNER_NAME)
    parsedRequest.omidPartnerVersion(requestParams.omidPartnerVersion ?: DEFAULT_OMID_PARTNER_VERSION)
    parsedRequest.supportedApiFrameworks(
        requestParams.supportedApiFrameworks ?: DEFAULT_SUPPORTED_API_FRAMEWORKS
    )
    val nonceRequest = parsedRequest.build()

    // Copies the mutable top-level var into a local, because Kotlin cannot smart-cast a var after
    // the null check.
    val nonceLoader = currentNonceLoader ?:return
    // If loadNonceManager returns null, no listener is attached and the callback never runs.
    nonceLoader.loadNonceManager(nonceRequest)
                ?.addOnSuccessListener { nonceManager ->
                    callback(nonceManager.nonce, AndroidPalNonceManagerWrapper(nonceManager), null)
                }
                ?.addOnFailureListener {
                    callback(null, null, it.toString())
                }

}
