/*
 * Turns raw tracking-response ads into AdData and NonLinearAdsData records, returning null when
 * the raw data cannot give a usable duration. createAdData sorts the ad's tracking events, pulling
 * out the click-through URL and recording quartile offsets through setQuartileEventOffset. It then
 * builds the record and appends verifications and icons parsed from its extensions.
 * createNonLinearAdsData derives one duration covering all non-linear creatives. Both log the
 * result under the shared tag.
 */
package com.amazon.mediatailorsdk

import com.amazon.mediatailorsdk.logs.getLogger
import com.amazon.mediatailorsdk.network.tracking.model.AdTrackingResponse
import com.amazon.mediatailorsdk.utils.isoDateTimeStringToEpochSeconds
import com.amazon.mediatailorsdk.utils.isoTimeStringToSeconds
import kotlin.math.max

private val tag = "adData: "

internal fun createAdData(
    adStart: Double,
    availId: String,
    availAdIndex: Int,
    availAdCount: Int,
    availStart: Double?,
    availDuration: Double?,
    availMarkedDuration: Double?,
    adBreakTrackingEvents: Array<AdBreakTrackingEvent>?,
    adRawData: AdTrackingResponse.Ad,
): AdData? {
    // A missing duration counts as 0.0, so an absent duration and a non-positive one both make the
    // function return null before any other parsing.
    val adDuration = adRawData.durationInSeconds ?: 0.0
    if (adDuration <= 0.0) {
        getLogger().w("${tag}Invalid or missing ad duration")
        return null
    }

    val adStartDate = isoDateTimeStringToEpochSeconds(adRawData.adProgramDateTime)
    val skipOffset = isoTimeStringToSeconds(adRawData.skipOffset)

    // Slots hold the first quartile, midpoint, third quartile and complete offsets in seconds from
    // ad start; a slot stays 0.0 when its event is absent or out of range.
    val quartileEventOffsets: DoubleArray = doubleArrayOf(0.0, 0.0, 0.0, 0.0)

    var videoClickThrough: String? = null
    // Click-through events are dropped from the kept list and only the first URL of each is read,
    // so a later click-through event overwrites an earlier one; null trackingEvents leaves
    // videoEvents null.
    val videoEvents = adRawData.trackingEvents?.filter { trackingEvent ->
        if (trackingEvent.eventType == AdBeaconType.CLICK_THROUGH.type) {
            val urls = trackingEvent.beaconUrls
            if (urls?.isNotEmpty() == true) videoClickThrough = urls[0]
            return@filter false
        }
        val eventType = trackingEvent.eventType
        if (eventType == AdBeaconType.FIRST_QUARTILE.type) {
            setQuartileEventOffset(adStart, adDuration, quartileEventOffsets, 0, trackingEvent.startTimeInSeconds)
        } else if (eventType == AdBeaconType.MID_POINT.type) {
            setQuartileEventOffset(adStart, adDuration, quartileEventOffsets, 1, trackingEvent.startTimeInSeconds)
        } else if (eventType == AdBeaconType.THIRD_QUARTILE.type) {
            setQuartileEventOffset(adStart, adDuration, quartileEventOffsets, 2, trackingEvent.startTimeInSeconds)
        } else if (eventType == AdBeaconType.COMPLETE.type) {
            setQuartileEventOffset(adStart, adDuration, quartileEventOffsets, 3, trackingEvent.startTimeInSeconds)
        }

        return@filter true
    }

    // Null when availStart is unknown; for example availStart 60.0 and adStart 75.0 give 15.0.
    val adOffsetInAvail = availStart?.let { adStart - it }
    // An unparsable or absent start date becomes 0.0 and an absent skip offset becomes -1.0.
    val ad = AdData(
        adStart = adStart,
        adStartDate = adStartDate ?: 0.0,
        adDuration = adDuration,
        skipOffset = skipOffset ?: -1.0,
        skipDuration = 0,
        availId = availId,
        availIndex = availAdIndex,
        availAdCount = availAdCount,
        availStart = availStart,
        availDuration = availDuration,
        availMarkedDuration = availMarkedDuration,
        availOffset = adOffsetInAvail,
        videoClickThrough = videoClickThrough,
        quartileEventOffsets = quartileEventOffsets.toTypedArray(),
        adId = adRawData.adId,
        adParameters = adRawData.adParameters,
        adSystem = adRawData.adSystem,
        adTitle = adRawData.adTitle,
        adVerifications = adRawData.adVerifications,
        icons = adRawData.icons,
        companionAds = adRawData.companionAds,
        creativeId = adRawData.creativeId,
        creativeSequence = adRawData.creativeSequence,
        extensions = adRawData.extensions,
        trackingEvents = videoEvents?.toTypedArray(),
        adBreakTrackingEvents = adBreakTrackingEvents,
        vastAdId = adRawData.vastAdId,
    )

    // add ext adVerifications
    ad.extensions?.let { exts ->
        val adVerifications = arrayListOf<AdData.AdVerification>()
        val icons = arrayListOf<AdData.Icon>()
        exts.forEach { ext ->
            val type = ext.type
            val content = ext.content
            // Extensions lacking a type or content are skipped, and types not matched by the when
            // are ignored.
            if (type == null || content == null) return@forEach
            when (type) {
                "AdVerifications" -> adVerificationFromExtension(content)?.let {
                    adVerifications.add(it)
                }
                "companion_about_this_ad", "IconClickFallbackImages" ->
                    adChoicesFromExtension(content)?.let {
                        icons.addAll(it)
                    }
            }
        }
        if (adVerifications.isNotEmpty()) {
            // Entries already on the raw ad are inserted ahead of the extension-derived ones, and
            // the array is replaced only when some extension produced at least one item; the same
            // holds for icons below.
            ad.adVerifications?.let { adVerifications.addAll(0, it.toList()) }
            ad.adVerifications = adVerifications.toTypedArray()
        }
        if (icons.isNotEmpty()) {
            ad.icons?.let { icons.addAll(0, it.toList()) }
            ad.icons = icons.toTypedArray()
        }
    }

    getLogger().d("${tag}New AdData (${adDuration}s @ ${adStart}s / $adStartDate)\n=> $ad")

    return ad
}

internal fun createNonLinearAdsData(
    adStart: Double,
    adStartDate: Double,
    availId: String?,
    adBreakTrackingEvents: Array<AdBreakTrackingEvent>?,
    adRawData: AdTrackingResponse.NonLinearAds,
    nonlinearAvail: Boolean,
): NonLinearAdsData? {
    val adList = adRawData.nonLinearAdList
    if (adList == null || adList.isEmpty()) {
        getLogger().w("${tag}Invalid or empty nonLinearAdList")
        return null
    }
    // Each creative contributes its positive duration, or else its parsed minimum suggested
    // duration, and the largest wins; for example one creative with no duration and a minimum of
    // 10 seconds plus another of 8.0 gives 10.0.
    var adDuration: Double = adList.fold(0.0) { result, ad ->
        val duration = ad.durationInSeconds ?: 0.0
        if (duration > 0.0) {
            return@fold max(result, duration)
        }
        val minDuration = isoTimeStringToSeconds(ad.minSuggestedDuration) ?: 0.0
        return@fold max(result, minDuration)
    }
    // When no creative yields a positive duration, a fixed 5.0 seconds is used, so this function
    // never rejects an ad for its duration.
    if (adDuration <= 0.0) {
        // TODO: design default NonLinearAds ad duration
        adDuration = 5.0
    }

    val ad = NonLinearAdsData(
        adStart = adStart,
        adStartDate = adStartDate,
        adDuration = adDuration,
        availId = availId,
        nonlinearAvail = nonlinearAvail,
        nonlinearAdList = adRawData.nonLinearAdList,
        extensions = adRawData.extensions,
        trackingEvents = adRawData.trackingEvents,
        adBreakTrackingEvents = adBreakTrackingEvents,
    )
    getLogger().d("${tag}New NonLinearAdsData (${adDuration}s @ ${adStart}s / ${adStartDate}s)\n=> $ad")
    return ad
}

/**
 * Stores an event's offset from ad start in the given slot; a null start time leaves the slot
 * unchanged.
 */
private fun setQuartileEventOffset(adStart: Double, duration: Double, quartileEventOffsets: DoubleArray, index: Int, eventStartTime: Double?) {
    if (eventStartTime == null) return
    // With adStart 100.0 and duration 30.0, an event at 107.5 stores 7.5, one at 130.005 still
    // passes the 0.01 tolerance, and one at exactly 100.0 is rejected because the offset must be
    // strictly positive.
    val offset = eventStartTime - adStart

    // Filter out quartile events outside the ad's range
    if (!(offset > 0.0 && offset < duration + 0.01)) {
        return // Silently ignore out-of-range events
    }

    quartileEventOffsets[index] = offset
}
