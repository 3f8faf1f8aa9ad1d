/*
 * Test helpers that build tracking JSON, drive the Robolectric main looper, open sessions, tick
 * the playhead and record callbacks. A typical test opens a session, attaches a Recorder, feeds
 * tracking data either from the session server or through response(...), ticks with play, and then
 * asserts on Recorder.lines. Tracker calls run in runBlocking on the test thread. The main looper
 * is idled after each call, so the callbacks each call posts are recorded in order before the next
 * call starts.
 */
package com.amazon.mediatailorsdk

import android.os.Looper
import com.amazon.mediatailorsdk.network.tracking.model.AdTrackingResponse
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Tracking fields that the model classes lack are skipped instead of failing the decode.
 */
internal val json = Json { ignoreUnknownKeys = true }

internal fun response(text: String): AdTrackingResponse = json.decodeFromString(text)

/**
 * Writes the duration twice, as ISO-8601 and as seconds. more is spliced in before the closing
 * brace, so it must start with a comma. For example, ad("a", 1.0) ends with
 * "duration":"PT10.0S","durationInSeconds":10.0}.
 */
internal fun ad(id: String, start: Double, duration: Double = 10.0, more: String = "") =
    """{"adId":"$id","startTimeInSeconds":$start,"duration":"PT${duration}S","durationInSeconds":$duration$more}"""

/**
 * Every avail gets a fixed 30 s duration, whatever the ads inside it add up to.
 */
internal fun avail(id: String, start: Double, vararg ads: String) =
    """{"availId":"$id","startTimeInSeconds":$start,"durationInSeconds":30.0,"ads":[${ads.joinToString(",")}]}"""

/** Runs main-looper work (where callbacks arrive) until done() holds or the time is up. */
internal fun waitUntil(millis: Long = 5_000, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + millis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        val met = done()
        // Returns whether done held; on timeout it returns false without failing. waitUntil(20)
        // with the default done therefore just runs the looper for about 20 ms.
        if (met || System.currentTimeMillis() > end) {
            shadowOf(Looper.getMainLooper()).idle() // what was posted while done() ran
            return met
        }
        Thread.sleep(5)
    }
}

/**
 * The assertion fails the test if createSession does not answer within 5 s, so result is non-null
 * past it.
 */
internal fun openSession(config: SessionConfiguration): Pair<Session?, SessionError?> {
    var result: Pair<Session?, SessionError?>? = null
    MediaTailor.createSession(config) { session, error -> result = session to error }
    assertTrue("createSession answered", waitUntil { result != null })
    return result!!
}

/**
 * Playhead ticks 0.5 s apart, each handled, with its callbacks on the main thread, before the
 * next, as when a player sends them in real time.
 */
internal fun Session.play(from: Double, to: Double, programDateTimeOffset: Double? = null) {
    // Both ends are inclusive: play(10.0, 11.0) sends 10.0, 10.5 and 11.0. With an offset, each
    // tick carries offset plus playhead as its date, so epoch - 5 at playhead 5 gives epoch.
    // Without an offset the date is null.
    var playhead = from
    while (playhead <= to) {
        runBlocking { tracker.onPlayheadUpdate(playhead, programDateTimeOffset?.plus(playhead)) }
        shadowOf(Looper.getMainLooper()).idle()
        playhead += 0.5
    }
}

internal fun Session.ads() = runBlocking { tracker.getAllAds() }

/** Every observer callback and UI event of a session, one line each, as they come. */
internal class Recorder(session: Session) : AdObserver() {
    /**
     * Filled on the main thread while the looper is idled; tests read it only after waitUntil or
     * play has idled.
     */
    val lines = ArrayList<String>()

    init {
        session.addAdObserver(this)
        SessionUiEvent.values().forEach { event ->
            session.addUiEventListener(event) { e, data ->
                val countdown = data.adCountdown?.run { " $toAdEnd $toAvailEnd $toSkipThreshold" } ?: ""
                // Formats each UI event as a line, for example "ui ad_start 15.0 30.0 5.0": the ad
                // end, avail end and skip countdowns, followed by whichever optional fields are
                // non-null.
                lines += "ui ${e.key}" + countdown + (data.timeToNextAd?.let { " $it" } ?: "") +
                    (data.adClickthroughUrl?.let { " $it" } ?: "") + (data.failedAdTrackingInfoRequest?.let { " $it" } ?: "")
            }
        }
        // Idles so work posted by these registrations has run before the test drives playback.
        waitUntil(20)
    }

    /**
     * Matches on line start only, so "end" also matches any line beginning with "end".
     */
    fun of(prefix: String) = lines.filter { it.startsWith(prefix) }

    override fun onTrackingInfoResponse(failed: Boolean) { lines += "tracking $failed" }
    override fun onNewAd(adData: AdData, isReplacement: Boolean) { lines += "new ${adData.adId} $isReplacement" }
    override fun onAdLoad(adData: AdData) { lines += "load ${adData.adId}" }
    override fun onAdStart(adData: AdData, adElapsedTime: Double, playhead: Double) { lines += "start ${adData.adId}" }
    override fun onAdProgress(adData: AdData, adElapsedTime: Double, playhead: Double) { lines += "progress ${adData.adId} $adElapsedTime" }
    override fun onAdEnd(adData: AdData) { lines += "end ${adData.adId}" }
    override fun onAdClick(adData: AdData) { lines += "click ${adData.adId}" }
    override fun onAdTrackingEvent(adData: AdData, adTrackingEvent: AdTrackingEvent) { lines += "event ${adData.adId} $adTrackingEvent" }
    override fun onAdBeaconResponse(adData: AdData, beaconInfo: AdData.TrackingEvent, beaconUrl: String, status: Int) { lines += "beacon ${beaconInfo.eventType} $status" }
    override fun onNewNonLinearAds(adData: NonLinearAdsData) { lines += "nlNew ${adData.availId}" }
    override fun onNonLinearAdsStart(adData: NonLinearAdsData, adElapsedTime: Double, playhead: Double) { lines += "nlStart ${adData.availId}" }
    override fun onNonLinearAdsEnd(adData: NonLinearAdsData) { lines += "nlEnd ${adData.availId}" }
}
