/*
 * End-to-end tests that drive a session against the local session server and its shared schedule.
 * Most tests open a session with the server's init URL, record its callbacks, start tracking and
 * wait for the first response. They then tick the playhead through Session.play and compare
 * Recorder lines, server requests or returned ad data. The non-linear test instead feeds a
 * hand-built response to a session with no init URL. The last test checks the logger's level
 * filtering and leaves a level set for later tests.
 */
package com.amazon.mediatailorsdk

import android.util.Log
import android.view.MotionEvent
import com.amazon.mediatailorsdk.logs.LogLevel
import com.amazon.mediatailorsdk.logs.Logger
import com.amazon.mediatailorsdk.logs.logger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import sessionserver.SessionServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    // example/schedule.json: ad-1 at 10 s and ad-2 at 25 s, 15 s each, in a 30 s avail, ad-1 skippable
    // after 5 s; an overlay at 50 s for 8 s
    private val server = SessionServer(File("example/schedule.json"))

    @After
    fun close() = server.close()

    /** A session on the server whose tracking starts with the first tick, once the recorder listens. */
    private fun openPlaying(config: SessionConfiguration.Builder = SessionConfiguration.Builder()): Pair<Session, Recorder> {
        val session = openSession(
            config.sessionInitUrl("${server.baseUrl}/v1/session/test/index.m3u8").defaultTrackingRequestInterval(-1.0).build()
        ).first!!
        // The Recorder is attached before tracking starts, so the onNewAd lines of the first
        // response are kept.
        val recorder = Recorder(session)
        runBlocking { session.tracker.startUpdatingAdTrackingInfo(60.0) }
        // Two ticks, at 0.0 and 0.5, after tracking starts with an argument of 60.0. The wait then
        // holds until onTrackingInfoResponse has arrived, so the schedule's ads are known before
        // the test plays on.
        session.play(0.0, 0.5)
        assertTrue(waitUntil { recorder.of("tracking").isNotEmpty() })
        return session to recorder
    }

    /**
     * Only paths under /beacon/ count; the init and tracking requests the server also got are left
     * out.
     */
    private fun beacons() = server.requests.toList().map { it.path }.filter { it.startsWith("/beacon/") }

    @Test
    fun playheadTicksGiveAdAndUiEventsInOrder() {
        val (session, recorder) = openPlaying()
        // Plays through ad-1 (10 to 25 s) and ad-2 (25 to 40 s) and one second past the avail.
        session.play(1.0, 41.0)
        val events = recorder.lines.filter { it.split(' ')[0] in setOf("new", "load", "start", "event", "end") }
        val adEvents = listOf("load", "event LOADED", "start", "event START", "event IMPRESSION", "event FIRST_QUARTILE",
            "event MID_POINT", "event THIRD_QUARTILE", "event COMPLETE", "end")
        // Both onNewAd lines come first, then each ad's full sequence in turn. The mapping puts
        // the ad id after the first word: "event LOADED" becomes "event ad-1 LOADED" and "load"
        // becomes "load ad-1".
        assertEquals(
            listOf("new ad-1 false", "new ad-2 false") + listOf("ad-1", "ad-2").flatMap { ad ->
                adEvents.map { if (' ' in it) it.replace(" ", " $ad ") else "$it $ad" }
            },
            events
        )
        val ui = recorder.lines.filter { it.startsWith("ui ad_") && !it.startsWith("ui ad_tracking") }
        // AD_INCOMING from 5 s before the ad, countdowns of ad, avail and skip
        assertEquals("ui ad_incoming 5.0", ui.first())
        // With ad-1 at 10 s, AD_INCOMING fires on the ticks 5.0 to 9.5, ten ticks, with
        // timeToNextAd counting down from 5.0.
        assertEquals(10, ui.count { it.startsWith("ui ad_incoming") })
        val ad1 = ui.dropWhile { it.startsWith("ui ad_incoming") }
        assertEquals("ui ad_start 15.0 30.0 5.0", ad1[0])
        // Index 4 is the tick at 12.0: 13 s to the ad end at 25, 28 s to the avail end at 40, and
        // 3 s to the skip threshold at 15.
        assertEquals("ui ad_progress 13.0 28.0 3.0", ad1[4])
        // Index 10 is the tick at 15.0, where the skip countdown reaches 0 and AD_CAN_SKIP
        // follows, once only.
        assertEquals(listOf("ui ad_progress 10.0 25.0 0.0", "ui ad_can_skip"), ad1.subList(10, 12))
        assertEquals(1, ui.count { it == "ui ad_can_skip" })
        // Right after ad-1 ends, ad-2 starts with 15 s to both its own end and the avail's end,
        // and no skip countdown.
        assertEquals(listOf("ui ad_end", "ui ad_start 15.0 15.0 null"), ad1.subList(ad1.indexOf("ui ad_end"), ad1.indexOf("ui ad_end") + 2))
        // No ad UI event follows ad-2's end, although ticks go on to 41.
        assertEquals("ui ad_end", ui.last())
        // Extensions of ad-1 parsed into its data
        assertEquals("verifier.example", session.ads()[0].adVerifications!!.single().vendor)
        assertEquals("https://icons.example/about", session.ads()[0].icons!!.single().iconClicks!!.iconClickThrough)
    }

    @Test
    fun nonlinearAdsOnAndOffTheTimeline() {
        // This session has no init URL, so the only tracking data is what the test pushes below.
        val session = openSession(SessionConfiguration.Builder().build()).first!!
        val recorder = Recorder(session)
        fun overlay(id: String, start: Double, duration: String) =
            """{"availId":"$id","startTimeInSeconds":$start,"nonLinearAdsList":[{"nonLinearAdList":[{$duration}]}]}"""
        runBlocking {
            session.tracker.updateAdTrackingInfo(response("""{"nonLinearAvails":[${overlay("n1", 5.0, "\"durationInSeconds\":4.0")},
                ${overlay("n2", 5.0, "")},${overlay("n3", 20.0, "\"minSuggestedDuration\":\"00:00:08\"")}]}"""))
        }
        // n2 carries no duration field and is left out of the false form, while the true form
        // includes it. Sorted by id, the durations are 4.0 from durationInSeconds, 5.0 for n2, and
        // 8.0 from minSuggestedDuration "00:00:08".
        assertEquals(listOf("n1", "n3"), runBlocking { session.tracker.getAllNonLinearAds(false) }.map { it.availId })
        assertEquals(setOf("n1", "n2", "n3"), runBlocking { session.tracker.getAllNonLinearAds(true) }.map { it.availId }.toSet())
        assertEquals(listOf(4.0, 5.0, 8.0), runBlocking { session.tracker.getAllNonLinearAds(true) }.sortedBy { it.availId }.map { it.duration })
        // Ticks from 4 to 30 cover n1 (from 5 s for 4 s) and n3 (from 20 s for 8 s). For both
        // start and end, the UI event comes before the observer callback, and n2 never starts.
        session.play(4.0, 30.0)
        assertEquals(
            listOf("ui nonlinear_ad_start", "nlStart n1", "ui nonlinear_ad_end", "nlEnd n1", "ui nonlinear_ad_start", "nlStart n3", "ui nonlinear_ad_end", "nlEnd n3"),
            recorder.lines.filter { it.startsWith("nl") && !it.startsWith("nlNew") || it.startsWith("ui nonlinear") }
        )
    }

    @Test
    fun beaconsGoOnceOnFirstPlayAndNoninteractiveOnesOnlyClientSide() {
        val (session, recorder) = openPlaying()
        session.play(1.0, 26.0)
        // The replay counts as a second play, but ad-1's six beacons and ad-2's impression and
        // start still each reach the server only once.
        session.play(10.0, 26.0) // seek back: ad-1 plays again
        assertEquals(2, session.ads()[0].playCount)
        // Eight beacon responses, then 200 ms more so any duplicate sent late would show up in the
        // comparison with the server's requests.
        assertTrue(waitUntil { recorder.of("beacon").size == 8 })
        waitUntil(200)
        assertEquals(
            (listOf("impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete").map { "/beacon/ad-1/$it" } +
                listOf("/beacon/ad-2/impression", "/beacon/ad-2/start")).sorted(),
            beacons().sorted()
        )
        assertEquals(setOf(" 200"), recorder.of("beacon").map { it.substring(it.lastIndexOf(' ')) }.toSet())
        // A beacon that its server refuses reports that status
        val refused = openSession(SessionConfiguration.Builder().build()).first!!
        val refusedRecorder = Recorder(refused)
        // The impression beacon points at a path the server answers with 404; the path is
        // absolute, so it needs the server's baseUrl.
        val gone = ""","trackingEvents":[{"eventType":"impression","beaconUrls":["${server.baseUrl}/gone"]}]"""
        runBlocking { refused.tracker.updateAdTrackingInfo(response("""{"avails":[${avail("v", 1.0, ad("a", 1.0, more = gone))}]}""")) }
        refused.play(0.0, 2.0)
        assertTrue(waitUntil { refusedRecorder.of("beacon").isNotEmpty() })
        assertEquals(listOf("beacon impression 404"), refusedRecorder.of("beacon"))

        // Both configurations are expected to leave only the pause beacon, the one tied to a
        // player action.
        for (config in listOf(
            SessionConfiguration.Builder().disableNoninteractiveClientSideBeaconing(true),
            SessionConfiguration.Builder().sessionFeatures(SessionFeatures.Builder().reportingMode(SessionReportingMode.SERVER).build())
        )) {
            // Clears earlier requests so beacons() sees only this configuration's session.
            server.requests.clear()
            val (quiet, quietRecorder) = openPlaying(config)
            quiet.play(1.0, 12.0)
            // The pause comes at playhead 12, inside ad-1. The wait then holds until its beacon
            // response has arrived, before playback goes on through ad-1's end.
            runBlocking { quiet.tracker.onPlaybackEvent(PlaybackEvent.PAUSE) }
            assertTrue(waitUntil { quietRecorder.of("beacon").isNotEmpty() })
            quiet.play(12.5, 26.0)
            waitUntil(200)
            assertEquals(listOf("/beacon/ad-1/pause"), beacons())
        }
    }

    @Test
    fun playerSignalsCountOnlyWhileAnAdPlays() {
        val (session, recorder) = openPlaying()
        val signals = listOf(PlaybackEvent.PAUSE, PlaybackEvent.RESUME, PlaybackEvent.MUTE, PlaybackEvent.UNMUTE,
            PlaybackEvent.FULLSCREEN, PlaybackEvent.EXIT_FULLSCREEN)
        // Sends every signal, a clickthrough, a skip and a video click, then idles 200 ms because
        // onVideoClick goes through the session rather than straight to the tracker.
        fun sendAll() {
            runBlocking {
                signals.forEach { session.tracker.onPlaybackEvent(it) }
                session.tracker.onAdClickthrough()
                session.tracker.onAdSkip()
            }
            session.onVideoClick(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            waitUntil(200)
        }
        // The signals are sent three times: before any ad (playhead 0.5), inside ad-1 (playhead
        // 11) and after the avail (playhead 42). Only the middle round may show up.
        sendAll()
        session.play(10.0, 11.0)
        sendAll()
        session.play(41.0, 42.0)
        sendAll()
        // LOADED, START and IMPRESSION come from playing into ad-1, not from the signals, so the
        // filter drops them.
        assertEquals(
            (signals.map { it.name } + listOf("CLICK_THROUGH", "SKIP")).map { "event ad-1 $it" } +
                listOf("ui ad_click https://advertiser.example/ad-1", "click ad-1"),
            recorder.lines.filter { it.startsWith("event") && it.substringAfterLast(' ') !in setOf("LOADED", "START", "IMPRESSION") ||
                it.startsWith("click") || it.startsWith("ui ad_click") }
        )
    }

    @Test
    fun setLogLevelLetsThroughOnlyWhatItsLevelAllows() {
        val priorities = listOf(Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE)
        for (level in LogLevel.values()) {
            MediaTailor.setLogLevel(level)
            ShadowLog.clear()
            logger.e("e"); logger.w("w"); logger.i("i"); logger.d("d"); logger.v("v")
            // A level lets through the first ordinal + 1 priorities. For example, INFO has ordinal
            // 2, so only ERROR, WARN and INFO reach the log.
            assertEquals(priorities.take(level.ordinal + 1), ShadowLog.getLogsForTag(Logger.TAG).map { it.type })
        }
        // The loop ends at VERBOSE. Setting WARNING afterwards keeps later tests in the same
        // process from logging at every level.
        MediaTailor.setLogLevel(LogLevel.WARNING)
    }
}
