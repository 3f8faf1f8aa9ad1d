/*
 * Builds a SessionTracker and may fire its first tracking request. It also defines the quartile
 * tracking events in playback order.
 */
package com.amazon.mediatailorsdk

import com.amazon.mediatailorsdk.logs.logger
import com.amazon.mediatailorsdk.network.tracking.AdTrackingUseCase
import com.amazon.mediatailorsdk.network.tracking.model.AdTrackingResponse
import com.amazon.mediatailorsdk.utils.binarySearchExact
import com.amazon.mediatailorsdk.utils.binarySearchExactOrRightBelow
import com.amazon.mediatailorsdk.utils.iso8601IntervalToSeconds
import com.amazon.mediatailorsdk.utils.isoDateTimeStringToEpochSeconds
import kotlin.math.abs
import java.lang.Math.rint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Creates a tracker and, unless the tracking request interval is negative,
 * requests the ad tracking info right away.
 */
internal suspend fun createSessionTracker(
    trackingUrl: String?,
    palNonceManager: PalNonceManagerWrapper?,
    config: SessionConfiguration,
): SessionTracker =
    SessionTracker(trackingUrl, palNonceManager, config).also { sessionTracker ->
        if (sessionTracker.trackingRequestInterval >= 0.0) {
            sessionTracker.requestAdTrackingInfo(0.0)
        }
    }

/**
 * Ordered by playback progress, from the first quartile through completion.
 */
var adTrackingQuartileEvents = arrayOf(
    AdTrackingEvent.FIRST_QUARTILE,
    AdTrackingEvent.MID_POINT,
    AdTrackingEvent.THIRD_QUARTILE,
    AdTrackingEvent.COMPLETE
)

/*
 * Tracks ad playback for a streaming session. Ad-tracking data is fetched from the tracking URL or
 * pushed in by the caller, and avails are merged into lists of linear and nonlinear ads kept in
 * ascending start order. On each forward playhead tick, the tracker decides which ad covers the
 * position and emits load, start, progress, quartile, complete and end notifications. Public
 * suspend methods take one mutex, so response merging and playhead evaluation never interleave;
 * the background request coroutine takes the same mutex before building its parameters and again
 * before merging the result. Observers are called from coroutines launched on the main dispatcher,
 * after the state change that caused the notification. A cached time range around an anchor ad
 * avoids a search on every tick, and it is discarded whenever the ad lists change.
 */
/**
 * A null or blank trackingUrl disables all polling: the interval becomes -1 and
 * requestAdTrackingInfoImp returns at once. palNonceManager is optional and only receives playback
 * start/end and click-through signals.
 */
class SessionTracker(
    private val trackingUrl: String?,
    private val palNonceManager: PalNonceManagerWrapper?,
    private val config: SessionConfiguration
) {
    private val tag = "adTracking: "

    /**
     * Each comparator returns the target minus the item's start or start date: negative when the
     * target lies before the item, zero on an exact match, positive after it. For example, target
     * 30 and item start 20 gives 10. They are only meaningful on lists kept in ascending order of
     * the same key.
     */
    private val adStartComparator = { target: Double, item: AdData -> target - item.start }
    private val adStartDateComparator = { target: Double, item: AdData -> target - item.startDate }
    private val nonlinearAdsStartComparator = { target: Double, item: NonLinearAdsData -> target - item.start }
    private val nonlinearAdsStartDateComparator = { target: Double, item: NonLinearAdsData -> target - item.startDate }

    /**
     * The AD_INCOMING UI event is dispatched only when the next linear ad starts within this many
     * units of the current position; the default is 5.
     */
    private val incomingAdCountdownInterval = config.incomingAdCountdownInterval ?: DEFAULT_INCOMING_AD_COUNTDOWN_INTERVAL

    /**
     * A negative interval means periodic polling is off, because onPlayheadUpdateImp only polls
     * when the interval is at least 0. A missing config value maps to 0 here, and the init block
     * below then replaces it.
     */
    internal var trackingRequestInterval = when {
        trackingUrl.isNullOrBlank() -> -1.0
        else -> config.defaultTrackingRequestInterval ?: 0.0
    }
    init {
        // Non-finite or zero intervals fall back to the default interval
        if (!trackingRequestInterval.isFinite() || trackingRequestInterval == 0.0) {
            // NaN, infinity or 0 all become 10. A negative finite value from the config survives
            // unchanged and keeps polling off.
            trackingRequestInterval = DEFAULT_TRACKING_REQ_INTERVAL
        }
    }

    /**
     * Pagination is the default. Playhead mode sends a rounded position with each request, and
     * pagination mode sends back the last nextToken. For any other mode both flags are false and
     * neither parameter is sent.
     */
    private val adTrackingUpdateMode = config.adTrackingUpdateMode ?: AdTrackingUpdateMode.PAGINATION
    private val playheadAwareTracking = adTrackingUpdateMode == AdTrackingUpdateMode.PLAYHEAD
    private val paginatedTracking = adTrackingUpdateMode == AdTrackingUpdateMode.PAGINATION

    // All ads (that have ever appeared)
    private val allAds = ArrayList<AdData>()
    // Additional information about ads within each avail (additional to allAds list)
    private val availInfoMap = HashMap<String /*availId*/, AvailInfo>()
    // Nonlinear ads that are timeline based, in ascending start order
    private val nonLinearAdsOnTimeline = ArrayList<NonLinearAdsData>()
    // All nonlinear ads (that have ever appeared)
    private val allNonLinearAds = HashMap<String /*availId*/, NonLinearAdsData>()

    /**
     * Set by patchAdStartDate from whichever ad or nonlinear entry was patched last. It gates
     * whether program-date-time is used as the position on playhead ticks.
     */
    private var adHasStartDate = false

    // Maintain logic for real-time linear ad tracking
    @Volatile private var currentAd: AdData? = null
    /**
     * Cached half-open range [begin, end) of positions that share the same anchor ad, which is the
     * ad whose start is at or below the position. When the position is before the first ad, the
     * anchor is null and the range ends at the first ad's start. All three fields are nulled when
     * allAds changes, which forces a new search.
     */
    private var checkedTimeRangeBegin: Double? = null
    private var checkedTimeRangeEnd: Double? = null
    private var checkedTimeRangeAnchorAd: AdData? = null

    // Maintain logic for real-time non-linear ad tracking
    private var nlCurrentAd: NonLinearAdsData? = null //'nl' stands for 'nonlinear' and is to be used as prefix
    private var nlCheckedTimeRangeBegin: Double? = null
    private var nlCheckedTimeRangeEnd: Double? = null
    private var nlCheckedTimeRangeAnchorAd: NonLinearAdsData? = null

    /**
     * Non-null while a request coroutine is pending. Periodic requests from playhead ticks start
     * only when this is null, and the coroutine clears it when it finishes.
     */
    private var trackingRequest: Job? = null
    /**
     * Position of the last periodic request. A null value makes the next forward tick request
     * immediately.
     */
    private var lastTrackingRequestPos: Double? = null
    /**
     * nextToken from the most recent response, sent back only in pagination mode. A response
     * without a token clears it.
     */
    private var lastTrackingRequestNextToken: String? = null

    /**
     * Difference between an avail's program date and its timeline start, taken from the most
     * recently processed dated avail. It fills in missing ad start dates and converts
     * program-date-time back into a timeline position for playhead requests. For example, start
     * date 5000 with start 100 gives an offset of 4900.
     */
    private var lastAvailStartDateOffset: Double? = null

    /**
     * Last playhead seen, recorded even for ticks that are skipped. updateAdTrackingInfo(null)
     * reuses it together with lastProgramDateTimePos.
     */
    private var lastPlayheadPos: Double? = null
    private var lastProgramDateTimePos: Double? = null // program-date-time associated with 'lastPlayheadPos'

    // Help determine quartile events
    private var continuousPbRangeBegin: Double = 0.0
    private var continuousPbRangeEnd: Double = 0.0
    /**
     * How far, measured from the current ad's range begin, continuous playback has reached inside
     * the current ad. Quartile events fire as this crosses each offset, and it is reset to 0
     * whenever the current ad changes.
     */
    private var currAdContPbRangeEnd: Double = 0.0

    /**
     * In the shown code this list is only read or modified inside coroutines launched on
     * Dispatchers.Main, not under the mutex.
     */
    private val allAdObservers = ArrayList<AdObserver>()
    private val mutex = Mutex()

    private val sessionUiEventManager = createSessionUiEventManager()
    /**
     * The beacon manager's callback forwards each beacon result to all observers, so other
     * observers also see beacon responses.
     */
    private val adBeaconManager = createAdBeaconManager(
        // true when non-interactive client-side beaconing is disabled or reporting is server-side
        config.disableNoninteractiveClientSideBeaconing == true ||
                config.sessionFeatures?.reportingMode == SessionReportingMode.SERVER.modeString
    ) { adData, beaconInfo, beaconUrl, status ->
        notifyToAdObservers {
            onAdBeaconResponse(adData, beaconInfo, beaconUrl, status)
        }
    }

    /**
     * Both internal managers are registered as ordinary observers, so they receive the same ad
     * events as external observers. addAdObserver launches the registration, so it does not take
     * effect synchronously.
     */
    init {
        addAdObserver(sessionUiEventManager)
        addAdObserver(adBeaconManager)
    }

    /**
     * currentAd is volatile, so this unlocked read sees the latest value assigned under the mutex.
     */
    fun getCurrentAd() = currentAd

    /**
     * The loop runs later on the main dispatcher. The observer list, and any field read inside the
     * passed lambda, is read when that coroutine runs, not when this method is called.
     */
    private fun notifyToAdObservers(method: AdObserver.() -> Unit) {
        threading.coroutineScope.launch(Dispatchers.Main) {
            for (adObserver in allAdObservers) {
                adObserver.method()
            }
        }
    }

    /**
     * Uses the given ad, or else the current ad; nothing is sent when both are null. The chosen ad
     * is bound here, so the event names the ad that was current at call time.
     */
    private fun notifyAdTrackingEvent(adTrackingEvent: AdTrackingEvent, ad: AdData? = null) {
        (ad ?: currentAd)?.let {
            logger.d("${tag}Ad tracking event ${adTrackingEvent.debugName}")
            notifyToAdObservers {
                onAdTrackingEvent(it, adTrackingEvent)
            }
        }
    }

    /**
     * A start date of 0 means none. If the ad has no date and an offset is known, the date is
     * derived from it, for example start 30 with offset 4900 gives 4930. The flag then follows
     * this item: an undated item with no offset known turns it off.
     */
    private fun patchAdStartDate(adData: AdDataCommon, adStart: Double) {
        if (adData.startDate == 0.0) {
            lastAvailStartDateOffset?.let {
                adData.startDate = adStart + it
            }
        }

        val adHasStartDateOld = adHasStartDate
        adHasStartDate = adData.startDate != 0.0
        if (adHasStartDate != adHasStartDateOld) {
            logger.d("${tag}Set adHasStartDate to $adHasStartDate")
        }
    }

    /**
     * Takes the nonlinear list from the avail when one is given, otherwise from the standalone
     * nonlinear avail, and uses only its first entry. It returns true only when a new entry is
     * added to the timeline list. An entry whose start already exists on the timeline is still
     * stored and announced, but is not placed on the timeline.
     */
    private fun processNonLinearAdsList(
        avail: AdTrackingResponse.Avail?,
        nonlinearAvail: AdTrackingResponse.NonLinearAvail?,
        availId: String?,
        availStart: Double?,
        availStartDate: Double,
        adBreakTrackingEvents: Array<AdBreakTrackingEvent>?
    ): Boolean {
        var updated = false
        val nonLinearAdsList =
            if (avail != null) avail.nonLinearAdsList else nonlinearAvail?.nonLinearAdsList
        val nonLinearAds: AdTrackingResponse.NonLinearAds? =
            if (nonLinearAdsList.isNullOrEmpty()) null else nonLinearAdsList[0]
        if (nonLinearAds != null) {
            // Nothing is recorded without a start time, so a later response carrying the start can
            // still add the entry.
            if (availStart == null) {
                logger.w("${tag}Invalid or missing nonlinear ad start time")
                return false
            }

            logger.d("${tag}nonLinearAds")

            if (availStartDate > 0.0) {
                lastAvailStartDateOffset = availStartDate - availStart
            }

            // Assume at most one NonLinearAds object for each avail
            val id = if (availId.isNullOrBlank()) availStart.toString() else availId
            if (!allNonLinearAds.containsKey(id)) {
                // The last argument tells createNonLinearAdsData whether the data came from a
                // standalone nonlinear avail rather than from a regular avail.
                val nonLinearAdsData = createNonLinearAdsData(
                    availStart,
                    availStartDate,
                    availId,
                    adBreakTrackingEvents,
                    nonLinearAds,
                    avail == null
                )

                nonLinearAdsData?.let {
                    patchAdStartDate(it, availStart)
                    allNonLinearAds[id] = it

                    val i = binarySearchExact(
                        availStart,
                        nonLinearAdsOnTimeline,
                        nonlinearAdsStartComparator
                    )
                    // A negative index means no entry on the timeline has this exact start. The
                    // entry is appended, and the caller re-sorts the list when true is returned.
                    if (i < 0) {
                        nonLinearAdsOnTimeline.add(it)
                        updated = true
                    }

                    notifyToAdObservers {
                        onNewNonLinearAds(it)
                    }
                }
            }
        }
        return updated
    }

    /**
     * Must run with the mutex held; every caller in this class holds it. Each avail is diffed
     * against its stored AvailInfo: unchanged avails are skipped by digest, and changed ones have
     * each ad compared by ID to add, replace or drop entries in allAds. allAds is kept in start
     * order during the loop, and the cached time ranges are cleared at the end.
     */
    private fun processAdTrackingResponse(response: AdTrackingResponse?) {
        var adsUpdated = false
        var nonlinearAdsUpdated = false

        val dashStartTime =
            isoDateTimeStringToEpochSeconds(response?.dashAvailabilityStartTime)

        response?.avails?.forEach { avail ->
            val availId = avail.availId
            if (availId.isNullOrBlank()) {
                logger.w("${tag}Missing avail ID")
                return@forEach
            }

            val availStart = avail.startTimeInSeconds
            // The start date comes from the avail's program date-time, or else from the dash
            // availability start plus the avail start, for example 1000 + 60 = 1060. It is 0 when
            // neither is available.
            val availStartDate = (if (!avail.availProgramDateTime.isNullOrBlank() ) {
                isoDateTimeStringToEpochSeconds(avail.availProgramDateTime)
            } else if (dashStartTime != null && availStart != null) {
                // Alternative with availability time
                dashStartTime + availStart
            } else { null }) ?: 0.0

            val availMarkedDuration = iso8601IntervalToSeconds(avail.adMarkerDuration)
            val adBreakTrackingEvents = avail.adBreakTrackingEvents

            val addedToTimeline = processNonLinearAdsList(avail, null, availId, availStart, availStartDate, adBreakTrackingEvents)
            nonlinearAdsUpdated = nonlinearAdsUpdated || addedToTimeline

            val adList = avail.ads
            val availInfoOld = availInfoMap[availId]

            // Hash avail contents to determine if avail infomation is updated or new
            var availInfoDigest = ""
            adList?.forEach {
                availInfoDigest += "${it.adId},${it.startTime},${it.duration};"
            }

            val newOrUpdatedAvail = availInfoOld == null || availInfoDigest != availInfoOld.digest
            // Log marker: empty for a new avail, "!" for an updated one, "~" for an unchanged one.
            val availMarker = if (newOrUpdatedAvail) {
                if (availInfoOld != null) "!" else ""
            } else { "~" }

            logger.d( // duration @ startTime (programDateTime)
                "${tag}Avail $availMarker$availId (${avail.duration} @ ${avail.startTime} / ${avail.availProgramDateTime})"
            )

            if (newOrUpdatedAvail) {
                val adInfoMap = HashMap<String, AdInfo>()
                // The old ad-info map, used to track removed ads
                val adInfoMapOld = availInfoOld?.ads

                adList?.let { _ ->
                    val availAdCount = adList.size
                    adList.forEachIndexed { availAdIndex, ad ->
                        val adId = ad.adId
                        if (adId.isNullOrBlank()) {
                            logger.w("${tag}Missing ad ID")
                            return@forEachIndexed
                        }

                        val adStart = ad.startTimeInSeconds
                        if (adStart == null) {
                            logger.w("${tag}Missing ad start time")
                            return@forEachIndexed
                        }

                        // Unchanged ads are recorded too, so the stored map always describes the
                        // whole current avail.
                        adInfoMap[adId] = AdInfo(adStart, ad.duration)
                        val adInfo = adInfoMapOld?.remove(adId)

                        // An ad counts as new when it is absent from the old map, and as updated
                        // when its start or duration changed.
                        val newOrUpdatedAd = (adInfo == null || adStart != adInfo.start || ad.duration != adInfo.duration)
                        val adMarker = if (newOrUpdatedAd) {
                            if (adInfo != null) "!" else ""
                        } else { "~" }

                        logger.d( // #index of count; duration @ startTime (programDateTime)
                            "${tag}Ad $adMarker$adId (#${availAdIndex + 1} of $availAdCount) " +
                            "(${ad.duration} @ ${ad.startTime} / ${ad.adProgramDateTime})"
                        )

                        if (newOrUpdatedAd) {
                            if (availStart != null && availStartDate > 0.0) {
                                lastAvailStartDateOffset = availStartDate - availStart
                            }

                            // Locates the existing entry by its previous start time. The index is
                            // -1 for a brand new ad.
                            val i = if (adInfo != null) {
                                binarySearchExact(adInfo.start, allAds, adStartComparator) }
                                    else { -1 }
                            val adData = createAdData(
                                adStart, availId, availAdIndex, availAdCount, availStart,
                                avail.durationInSeconds, availMarkedDuration,
                                adBreakTrackingEvents, ad)
                            if (adData != null) {
                                patchAdStartDate(adData, adStart)

                                // The replacement inherits playCount from the entry it replaces,
                                // so replays are still counted across updates.
                                if (i >= 0) {
                                    // Unmodifiable properties are copied for updated ad data entry
                                    val oldAdData = allAds[i]
                                    adData.playCount = oldAdData.playCount
                                    allAds.removeAt(i)
                                }

                                // Cleanup any conflict in case adStart is found to be non-unique
                                if (adStart != adInfo?.start) {
                                    val j = binarySearchExact(adStart, allAds, adStartComparator)
                                    if (j >= 0) allAds.removeAt(j)
                                }

                                // Inserted in ascending start order, which the binary searches
                                // for the avail's later ads rely on.
                                allAds.add(binarySearchExactOrRightBelow(adStart, allAds, adStartComparator) + 1, adData)
                                adsUpdated = true

                                notifyToAdObservers {
                                    // isUpdate is true if i >= 0
                                    onNewAd(adData,  i >= 0)
                                }
                            } else if (i >= 0) { // Existing ad data needs removal
                                allAds.removeAt(i)
                                adsUpdated = true
                            }
                        }
                    }
                }

                // Now adInfoMapOld only contains info about removed ads
                if (config.detectAdRemoval == true && adInfoMapOld != null) {
                    for ((_, adInfo) in adInfoMapOld) {
                        val i = binarySearchExact(adInfo.start, allAds, adStartComparator)
                        if (i >= 0) { // Existing ad data should be removed
                            allAds.removeAt(i)
                            adsUpdated = true
                        }
                    }
                }

                // The new digest and map are stored even if some ads were skipped for a missing ID
                // or start time.
                availInfoMap[availId] = AvailInfo(availInfoDigest, adInfoMap)
            }
        }

        response?.nonLinearAvails?.forEach {
            val availId = it.availId
            logger.d( // startTime (programDateTime)
                "${tag}nonLinearAvail $availId (${it.startTime} / ${it.availProgramDateTime})\n=> $it"
            )

            val availStart = it.startTimeInSeconds
            val availStartDate = (if (!it.availProgramDateTime.isNullOrBlank() ) {
                isoDateTimeStringToEpochSeconds(it.availProgramDateTime)
            } else if (dashStartTime != null && availStart != null) {
                // Alternative with availability time
                dashStartTime + availStart
            } else { null }) ?: 0.0

            val addedToTimeline = processNonLinearAdsList(null, it, availId, availStart, availStartDate, it.adBreakTrackingEvents)
            nonlinearAdsUpdated = nonlinearAdsUpdated || addedToTimeline
        }

        // The cached ranges are cleared so the next playhead tick searches the re-sorted list
        // again.
        if (adsUpdated) {
            if (allAds.size > 1) {
                allAds.sortBy { it.start } // Restore ascending start order
            }
            checkedTimeRangeBegin = null
            checkedTimeRangeEnd = null
            checkedTimeRangeAnchorAd = null
        }

        if (nonlinearAdsUpdated) {
            if (nonLinearAdsOnTimeline.size > 1) {
                nonLinearAdsOnTimeline.sortBy { it.start } // Restore ascending start order
            }
            nlCheckedTimeRangeBegin = null
            nlCheckedTimeRangeEnd = null
            nlCheckedTimeRangeAnchorAd = null
        }

        // Overwritten on every response, so a response without a token makes the next paginated
        // request go out without one.
        lastTrackingRequestNextToken = response?.nextToken
        if (!lastTrackingRequestNextToken.isNullOrBlank()) {
            logger.d("${tag}nextToken \"$lastTrackingRequestNextToken\"")
        }
    }

    /**
     * Cancels any pending request and launches a new one. Callers already hold the mutex, which is
     * not re-entrant, so the launched coroutine's own withLock waits until they release it. The
     * lock is held only while building parameters and while merging the result, never during the
     * network call. In playhead mode the position comes from program-date-time minus the avail
     * offset when both are finite, for example 5030 − 4900 = 130, rounded with rint (2.5 rounds to
     * 2).
     */
    private fun requestAdTrackingInfoImp(playhead: Double, programDateTime: Double?) {
        if (trackingUrl.isNullOrBlank()) return

        trackingRequest?.cancel()
        trackingRequest = threading.coroutineScope.launch {
            val params = HashMap<String, Any>()
            mutex.withLock {
                if (playheadAwareTracking) {
                    val requestPlayhead = if (programDateTime != null &&
                        lastAvailStartDateOffset != null &&
                        programDateTime.isFinite() &&
                        lastAvailStartDateOffset!!.isFinite()) {
                        programDateTime - lastAvailStartDateOffset!!
                    } else { playhead }
                    params["aws.playheadPositionInSeconds"] = rint(requestPlayhead).toInt()
                }

                if (paginatedTracking && !lastTrackingRequestNextToken.isNullOrBlank()) {
                    params["aws.nextToken"] = lastTrackingRequestNextToken!!
                }
            }

            val adTrackingUseCase = AdTrackingUseCase(network)
            val result = adTrackingUseCase(trackingUrl, params)

            // On success the response is merged and observers get false; on failure they get true.
            // Either way trackingRequest is cleared, so periodic requests can resume.
            mutex.withLock {
                if (result.isSuccess) {
                    processAdTrackingResponse(result.data)
                    notifyToAdObservers { onTrackingInfoResponse(false) }
                } else {
                    logger.w("${tag}Request failed, status ${result.status}")
                    notifyToAdObservers { onTrackingInfoResponse(true) }
                }
                trackingRequest = null
            }
        }
    }

    /**
     * Finds the ad for pos and the range over which that answer holds. A non-negative index is
     * used as the anchor, with the range running from its start up to the next ad's start, or up
     * to Double.MAX_VALUE for the last ad. A negative index means no anchor. For example, with
     * starts 10, 40 and 90, pos 50 gives anchor 40 over [40, 90), and pos 5 gives no anchor with
     * the range ending at 10.
     */
    private fun <T> reevaluateAnchorAd(adType: String,
                                       adsList: ArrayList<T>,
                                       pos: Double,
                                       useProgramDateTime: Boolean,
                                       startComparator: (Double, T) -> Double,
                                       startDateComparator: (Double, T) -> Double,
                                       startTimeGetter: (T)-> Double):
            Triple<T?, Double, Double> {
        val i = binarySearchExactOrRightBelow(pos, adsList, if (useProgramDateTime) { startDateComparator } else { startComparator })
        val anchorAd: T?
        val rangeBegin: Double
        val rangeEnd: Double // Exclusive
        if (i >= 0) {
            anchorAd = adsList[i]
            rangeBegin = startTimeGetter(anchorAd)
            rangeEnd = if (i + 1 < adsList.size) {
                startTimeGetter(adsList[i + 1])
            } else {
                Double.MAX_VALUE
            }
        } else {
            anchorAd = null
            rangeBegin = Double.MIN_VALUE
            rangeEnd = if (adsList.size > 0) {
                // Time before the first ad
                startTimeGetter(adsList[0])
            } else {
                Double.MAX_VALUE
            }
        }
        logger.d("${tag}Update time range ($rangeBegin - $rangeEnd), $adType ad index $i\n=> $anchorAd")
        return Triple(anchorAd, rangeBegin, rangeEnd)
    }

    /**
     * Only small forward steps are evaluated. The first tick, any tick that does not advance, and
     * any jump of 2.5 or more just record the position, so the tick after a seek is evaluated
     * normally. For a step that is evaluated, this may trigger a periodic request, moves the
     * continuous range, re-anchors the linear and nonlinear ads, and emits their transitions.
     */
    private fun onPlayheadUpdateImp(playhead: Double, programDateTime: Double?) {
        if (lastPlayheadPos == null) {
            // skipping first playhead update
        } else if (playhead <= lastPlayheadPos!!) {
            // For simplicity, skipping anything but moving forward
        } else if (playhead < lastPlayheadPos!! + MAX_PLAYHEAD_CONTINUITY_GAP) {
            // With interval 10 and the last request at 100, the next request goes out on the first
            // tick at or past 110. Nothing is requested while a request is pending.
            if (trackingRequestInterval >= 0.0 && trackingRequest == null) {
                // Request again once the playhead has moved by the request interval
                lastTrackingRequestPos?.let {
                    if (abs(playhead - it) >= trackingRequestInterval) {
                        requestAdTrackingInfoImp(playhead, programDateTime)
                        lastTrackingRequestPos = playhead
                    }
                } ?: run {
                    requestAdTrackingInfoImp(playhead, programDateTime)
                    lastTrackingRequestPos = playhead
                }
            }

            // Program-date-time, only used once ads carry start dates
            val pdt = if (adHasStartDate) { programDateTime } else { null }

            // Prefer depending on pdt data when available
            val useProgramDateTime = pdt != null && pdt != 0.0
            // pos is either an epoch-style date or a timeline position, and every range, ad start
            // and continuous bound below uses that same scale.
            val pos = if (useProgramDateTime) pdt else playhead

            val adStartGetter = if (useProgramDateTime) {
                { item: AdData -> item.startDate }
            } else {
                { item: AdData -> item.start }
            }
            val nonlinearAdsStartGetter =  if (useProgramDateTime) {
                { item: NonLinearAdsData -> item.startDate }
            } else {
                { item: NonLinearAdsData -> item.start }
            }

            // Check for simple discontinuity
            logger.v("${tag}onPlayheadUpdate($playhead, $programDateTime), adHasStartDate => ${adHasStartDate}, pdt => ${pdt}")
            // With the range at [100, 120], pos 121 extends the end to 121. Pos 124 is past 122.5,
            // and pos 90 is before the begin, so either one resets the range to a single point.
            if (pos < continuousPbRangeBegin || pos > continuousPbRangeEnd + MAX_PLAYHEAD_CONTINUITY_GAP) {
                continuousPbRangeBegin = pos
                continuousPbRangeEnd = pos
            } else if (pos > continuousPbRangeEnd) {
                continuousPbRangeEnd = pos
            }

            // Starting position of the current checked time range (inclusive)
            // Ending position of the current checked time range (exclusive)
            if (checkedTimeRangeBegin == null || pos < checkedTimeRangeBegin!! || pos >= checkedTimeRangeEnd!!) {
                val result = reevaluateAnchorAd(
                    "linear",
                    allAds,
                    pos,
                    useProgramDateTime,
                    adStartComparator,
                    adStartDateComparator,
                    adStartGetter
                )
                checkedTimeRangeAnchorAd = result.first
                checkedTimeRangeBegin = result.second
                checkedTimeRangeEnd = result.third
            }

            val currentAdOld = currentAd
            val adElapsedTime = pos - checkedTimeRangeBegin!!

            // The anchor is current only during its duration. With anchor start 40 and duration
            // 15, pos 54 is inside the ad, while pos 56 falls in the gap before the next ad and
            // gives null.
            currentAd =
                if (checkedTimeRangeAnchorAd != null && pos < checkedTimeRangeBegin!! + checkedTimeRangeAnchorAd!!.duration)
                    checkedTimeRangeAnchorAd else null

            // Compared by ad ID, so an anchor replaced by an updated entry with the same ID keeps
            // progressing instead of ending and restarting.
            if (currentAd?.adId == currentAdOld?.adId) { // Ad remains or unchanged
                if (currentAd != null) {
                    logger.d("${tag}Ad progresses, time => $adElapsedTime")
                    notifyToAdObservers {
                        onAdProgress(currentAd!!, adElapsedTime, playhead)
                    }

                    // Quartile tracking
                    val contPbRangeEndNew = continuousPbRangeEnd - checkedTimeRangeBegin!!
                    if (continuousPbRangeBegin <= currAdContPbRangeEnd + checkedTimeRangeBegin!! && contPbRangeEndNew > currAdContPbRangeEnd) {
                        val contPbRangeEndOld = currAdContPbRangeEnd
                        currAdContPbRangeEnd = contPbRangeEndNew

                        for (i in 0..2) {
                            val quartileEventOffset = currentAd!!.quartileEventOffsets?.get(i) ?: 0.0
                            if (contPbRangeEndOld < quartileEventOffset &&
                                currAdContPbRangeEnd >= quartileEventOffset
                            ) {
                                notifyAdTrackingEvent(adTrackingQuartileEvents[i])
                            }
                        }
                    }
                }
            } else { // Ad status change
                if (currentAdOld != null) {
                    // COMPLETE fires for the ending ad only when continuous progress came within
                    // 2.5 of its last offset. For example, offset 15 and progress 13 gives 15.5 >
                    // 15, so it fires; progress 12 does not.
                    val completeEventOffset = currentAdOld.quartileEventOffsets?.get(3) ?: 0.0
                    if (completeEventOffset > 0.0 &&
                        currAdContPbRangeEnd + MAX_PLAYHEAD_CONTINUITY_GAP > completeEventOffset
                    ) { notifyAdTrackingEvent(AdTrackingEvent.COMPLETE, currentAdOld) }

                    logger.d("${tag}Ad ends, ad-id ${currentAdOld.adId}")
                    notifyToAdObservers {
                        onAdEnd(currentAdOld)
                    }
                }

                // Progress starts from zero for the new ad. The ad's playCount rises each time it
                // becomes current, including replays after seeking back.
                currAdContPbRangeEnd = 0.0
                if (currentAd != null) {
                    currentAd!!.playCount++

                    if (useProgramDateTime) {
                        logger.d("${tag}PDT offset => player ${pdt - playhead}, ad ${currentAd!!.startDate - currentAd!!.start}")
                    }

                    logger.d("${tag}Ad loads, ad-id ${currentAd!!.adId}")
                    notifyToAdObservers {
                        onAdLoad(currentAd!!)
                    }
                    // Events follow a fixed order: onAdLoad, LOADED, onAdStart, START, IMPRESSION.
                    notifyAdTrackingEvent(AdTrackingEvent.LOADED)

                    logger.d("${tag}Ad starts, time => $adElapsedTime, ad-id ${currentAd!!.adId}")
                    notifyToAdObservers {
                        onAdStart(currentAd!!, adElapsedTime, playhead)
                    }
                    notifyAdTrackingEvent(AdTrackingEvent.START)
                    notifyAdTrackingEvent(AdTrackingEvent.IMPRESSION)
                }
            }

            // Proceed regardless of whether an ad just ends or not
            if (currentAd == null) {
                val timeToNextAd = checkedTimeRangeEnd!! - pos
                if (timeToNextAd <= incomingAdCountdownInterval) {
                    sessionUiEventManager.dispatchEvent(SessionUiEvent.AD_INCOMING,
                        SessionUiEventData(timeToNextAd = timeToNextAd)
                    )
                }
            }

            // First check if within the current time-range before sorting out the anchor ad
            if (nlCheckedTimeRangeBegin == null || pos < nlCheckedTimeRangeBegin!! || pos >= nlCheckedTimeRangeEnd!!) {
                val result = reevaluateAnchorAd("nonlinear",
                    nonLinearAdsOnTimeline,
                    pos,
                    useProgramDateTime,
                    nonlinearAdsStartComparator,
                    nonlinearAdsStartDateComparator,
                    nonlinearAdsStartGetter
                )
                nlCheckedTimeRangeAnchorAd = result.first
                nlCheckedTimeRangeBegin = result.second
                nlCheckedTimeRangeEnd = result.third
            }

            val nlCurrentAdOld = nlCurrentAd
            val nlAdElapsedTime = pos - nlCheckedTimeRangeBegin!!

            nlCurrentAd =
                if (nlCheckedTimeRangeAnchorAd != null && pos < nlCheckedTimeRangeBegin!! + nlCheckedTimeRangeAnchorAd!!.duration)
                    nlCheckedTimeRangeAnchorAd else null

            // Compared by identity rather than by ID, unlike the linear path, so a new object for
            // the same slot counts as an end followed by a start.
            if (nlCurrentAd !== nlCurrentAdOld) {
                if (nlCurrentAdOld != null) {
                    logger.d("${tag}Nonlinear Ad ends")
                    notifyToAdObservers {
                        onNonLinearAdsEnd(nlCurrentAdOld)
                    }
                }

                if (nlCurrentAd != null) {
                    if (useProgramDateTime) {
                        logger.d("${tag}PDT offset => player ${pdt - playhead}, nonlinear ad ${nlCurrentAd!!.startDate - nlCurrentAd!!.start}")
                    }

                    logger.d("${tag}Nonlinear ad starts, time => $nlAdElapsedTime")
                    notifyToAdObservers {
                        onNonLinearAdsStart(nlCurrentAd!!, nlAdElapsedTime, playhead)
                    }
                }
            }
        }

        // Recorded for every tick, including skipped ones.
        lastPlayheadPos = playhead
        lastProgramDateTimePos = programDateTime
    }

    suspend fun requestAdTrackingInfo(playhead: Double, programDateTime: Double? = null) {
        mutex.withLock {
            requestAdTrackingInfoImp(playhead, programDateTime)
        }
    }

    /**
     * With null data, a request is started at the last known position, and that position is marked
     * as the last periodic request. With data, any pending request is cancelled and the given
     * response is merged directly.
     */
    suspend fun updateAdTrackingInfo(data: AdTrackingResponse?) {
        mutex.withLock {
            if (data == null) {
                requestAdTrackingInfoImp(lastPlayheadPos ?: 0.0, lastProgramDateTimePos)
                lastTrackingRequestPos = lastPlayheadPos
            } else {
                trackingRequest?.cancel()
                processAdTrackingResponse(data)
                notifyToAdObservers { onTrackingInfoResponse(false) }
                trackingRequest = null
            }
        }
    }

    /**
     * Applies the same fallback as construction: a missing, non-finite or zero interval becomes
     * 10. Clearing the last request position makes the next forward tick request immediately.
     * Without a tracking URL the interval is left unchanged.
     */
    suspend fun startUpdatingAdTrackingInfo(requestInterval: Double?) {
        mutex.withLock {
            if (trackingUrl.isNullOrBlank()) {
                logger.w("${tag}Missing 'trackingUrl'")
            } else {
                trackingRequestInterval = requestInterval ?: 0.0

                if (!trackingRequestInterval.isFinite() || trackingRequestInterval == 0.0) {
                    trackingRequestInterval = DEFAULT_TRACKING_REQ_INTERVAL
                }

                lastTrackingRequestPos = null
            }
        }
    }

    /**
     * Stops only the periodic requests triggered by playhead ticks. A pending request is not
     * cancelled, and explicit calls to requestAdTrackingInfo still go out.
     */
    suspend fun stopUpdatingAdTrackingInfo() {
        mutex.withLock {
            trackingRequestInterval = -1.0
        }
    }

    suspend fun onPlayheadUpdate(playhead: Double, programDateTime: Double?) {
        mutex.withLock {
            onPlayheadUpdateImp(playhead, programDateTime)
        }
    }

    // Playback rate is not used for tracking
    suspend fun onPlaybackRateUpdate(rate: Double) {
    }

    /**
     * Playback start and end reach palNonceManager whether or not an ad is playing. Pause, resume,
     * mute and fullscreen changes become ad tracking events only while a linear ad is current.
     */
    suspend fun onPlaybackEvent(playbackEvent: PlaybackEvent) {
        mutex.withLock {
            when (playbackEvent) {
                PlaybackEvent.START -> palNonceManager?.sendPlaybackStart()
                PlaybackEvent.END -> palNonceManager?.sendPlaybackEnd()
                else -> {}
            }

            currentAd?.let { _ ->
                when (playbackEvent) {
                    PlaybackEvent.PAUSE -> notifyAdTrackingEvent(AdTrackingEvent.PAUSE)
                    PlaybackEvent.RESUME -> notifyAdTrackingEvent(AdTrackingEvent.RESUME)
                    PlaybackEvent.MUTE -> notifyAdTrackingEvent(AdTrackingEvent.MUTE)
                    PlaybackEvent.UNMUTE -> notifyAdTrackingEvent(AdTrackingEvent.UNMUTE)
                    PlaybackEvent.FULLSCREEN -> notifyAdTrackingEvent(AdTrackingEvent.FULLSCREEN)
                    PlaybackEvent.EXIT_FULLSCREEN -> notifyAdTrackingEvent(AdTrackingEvent.EXIT_FULLSCREEN)
                    else -> {}
                }
            }
        }
    }

    suspend fun onVideoClick() {
        mutex.withLock {
            currentAd?.let {
                notifyToAdObservers {
                    onAdClick(currentAd!!)
                }
            }
        }
    }

    /**
     * Both the nonce manager signal and the CLICK_THROUGH event are sent only while a linear ad is
     * current.
     */
    suspend fun onAdClickthrough() {
        mutex.withLock {
            currentAd?.let {
                palNonceManager?.sendAdClick()
                notifyAdTrackingEvent(AdTrackingEvent.CLICK_THROUGH)
            }
        }
    }

    suspend fun onAdSkip() {
        mutex.withLock {
            currentAd?.let {
                notifyAdTrackingEvent(AdTrackingEvent.SKIP)
            }
        }
    }

    /**
     * Listeners are held by sessionUiEventManager, which also receives AD_INCOMING dispatches from
     * playhead ticks.
     */
    fun addUiEventListener(event: SessionUiEvent,
                           listener: (event: SessionUiEvent,
                                      data: SessionUiEventData) -> Unit) {
        sessionUiEventManager.addEventListener(event, listener)
    }

    fun removeUiEventListener(event: SessionUiEvent,
                              listener: (event: SessionUiEvent,
                                         data: SessionUiEventData) -> Unit) {
        sessionUiEventManager.removeEventListener(event, listener)
    }

    /**
     * Runs on the main dispatcher, like notification, and ignores an observer already present
     * according to equals.
     */
    fun addAdObserver(adObserver: AdObserver) {
        threading.coroutineScope.launch(Dispatchers.Main) {
            if (allAdObservers.indexOf(adObserver) < 0) {
                allAdObservers.add(adObserver)
            }
        }
    }

    fun removeAdObserver(adObserver: AdObserver) {
        threading.coroutineScope.launch(Dispatchers.Main) {
            val i = allAdObservers.indexOf(adObserver)
            if (i >= 0) {
                allAdObservers.removeAt(i)
            }
        }
    }

    /**
     * Returns a shallow copy taken under the lock, so callers can iterate it while tracking
     * continues; the AdData objects are shared.
     */
    suspend fun getAllAds(): List<AdData> = mutex.withLock { ArrayList(allAds) }

    /**
     * Including off-timeline ads returns every entry ever stored, one per avail key. Otherwise
     * only entries with a unique start on the timeline are returned, in start order.
     */
    suspend fun getAllNonLinearAds(includeOffTimelineAds: Boolean): List<NonLinearAdsData> =
        mutex.withLock { ArrayList(if (includeOffTimelineAds) {
            allNonLinearAds.values } else { nonLinearAdsOnTimeline }) }
}
