package com.amazon.mediatailorsdk

import com.amazon.mediatailorsdk.logs.logger
import com.amazon.mediatailorsdk.network.tracking.model.AdTrackingResponse
import com.amazon.mediatailorsdk.utils.isoDateTimeStringToEpochSeconds

/**
 * Builds one AdData from a raw tracking-response ad, or returns null when the ad has no positive
 * duration. availStart and availDuration may be null, in which case startOffsetIntoAvail is null
 * too.
 */
internal fun createAdData(
    adStart: Double,
    availAdIndex: Int,
    availAdCount: Int,
    availStart: Double?,
    availDuration: Double?,
    adRawData: AdTrackingResponse.Ad
): AdData? {
    val tag = "adData: "

    // Validate duration
    val duration = adRawData.durationInSeconds ?: 0.0
    // A missing duration becomes 0.0 and is rejected here, so every returned AdData has a duration
    // above zero.
    if (duration <= 0) {
        logger.w("${tag}Invalid or missing ad duration")
        return null
    }

    // Convert dates to UNIX timestamps
    val adProgramDateTime = isoDateTimeStringToEpochSeconds(adRawData.adProgramDateTime)

    // Convert skipOffset to seconds
    val skipOffset = adRawData.skipOffset?.let { skipOffset ->
        isoDateTimeStringToEpochSeconds("1970-01-01T${skipOffset}Z")
    }

    //
    // Check for a click-through URL among tracking events.
    //  - Remove any tracking event with event type of "clickThrough"
    //  - use the first click-through URL to set the adData's `videoClickThrough` field
    //
    var videoClickThrough: String? = null
    // Filtering drops every "clickThrough" event but keeps only its first beacon URL. When several
    // such events exist, the last non-empty one processed wins, because each overwrites
    // videoClickThrough.
    val trackingEvents = adRawData.trackingEvents?.filter { trackingEvent ->
        if (trackingEvent.eventType == "clickThrough") {
            trackingEvent.beaconUrls?.let {
                if (it.isNotEmpty()) videoClickThrough = it[0]
            }
            // Click-through events are left out of trackingEvents so they are never fired as
            // ordinary tracking beacons.
            return@filter false
        }
        return@filter true
    }

    // --- Construct new AdData ---

    val adData = AdData(
        start = adStart,
        adProgramDateTime = adProgramDateTime ?: 0.0,
        duration = duration,
        skipOffset = skipOffset ?: -1.0,
        indexInPodStartingAt1 = 0, // Just a default
        podIndexStartingAt1 = availAdIndex,
        podLength = availAdCount,
        availStart = availStart,
        availDuration = availDuration,
        startOffsetIntoAvail = availStart?.let { adStart - it },
        videoClickThrough = videoClickThrough,
        adId = adRawData.adId,
        adParameters = adRawData.adParameters,
        adSystem = adRawData.adSystem,
        adTitle = adRawData.adTitle,
        adVerifications = adRawData.adVerifications,
        companionAds = adRawData.companionAds,
        creativeId = adRawData.creativeId,
        creativeSequence = adRawData.creativeSequence,
        extensions = adRawData.extensions,
        trackingEvents = trackingEvents?.toTypedArray(),
        vastAdId = adRawData.vastAdId
    )

    // Convert "AdVerifications" entries from `extensions` into `adVerifications`
    adData.extensions?.let { extensions ->
        // Collect AdVerification objects in a temp list
        val adVerifications = mutableListOf<AdData.AdVerification>()
        // Only extensions with a non-null content and type exactly "AdVerifications" are parsed.
        // Entries that fail to parse are skipped without stopping the loop.
        extensions.forEach { extension ->
            //
            // Collect AdVerification objects from each extension's CDATA integration blob
            //
            if (
                extension.type != null &&
                extension.content != null &&
                extension.type == "AdVerifications"
            ) {
                adVerificationFromExtension(extension.content!!)?.let {
                    adVerifications.add(it)
                }
            }
        }
        // When no extension yields a verification, any adVerifications already on the ad stay
        // untouched.
        if (adVerifications.isNotEmpty()) {
            // Append adVerifications to adData, starting with any existing adVerifications
            // from <AdVerifications> tag.
            adData.adVerifications?.let {
                // Existing entries go in at index 0, so they come before those taken from
                // extensions. For example, 2 existing and 1 extracted give [e1, e2, x1].
                adVerifications.addAll(0, it.toList())
            }
            adData.adVerifications = adVerifications.toTypedArray()
        }
    }

    logger.d("${tag}New AdData (${duration}s @ ${adStart}s / $adProgramDateTime)\n=> $adData")

    return adData
}
