/*
 * Tests the tracking requests a session sends to SessionServer, which serves example/schedule.json
 * with a fresh nextToken on each tracking answer. queries() reads the query strings of the
 * server's recorded tracking requests in order. The tests drive the playhead with play() and wait
 * on those queries and on Recorder lines. They cover interval pagination, stopping and restarting
 * the updates, on-demand requests, playhead mode, and data handed in directly plus a failed
 * request.
 */
package com.amazon.mediatailorsdk

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sessionserver.SessionServer
import java.io.File
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    /**
     * The file path is relative to the working directory, and the server binds a free loopback
     * port.
     */
    private val server = SessionServer(File("example/schedule.json"))

    @After
    fun close() = server.close()

    private fun open(config: SessionConfiguration.Builder) =
        openSession(config.sessionInitUrl("${server.baseUrl}/v1/session/test/index.m3u8").build()).first!!

    // The query of each tracking request, in order
    private fun queries() = server.requests.toList().filter { it.path.startsWith("/v1/tracking/") }.map { it.path.substringAfter("?", "") }

    private fun awaitRequests(count: Int) = assertTrue("$count tracking requests", waitUntil { queries().size == count })

    @Test
    fun paginationRequestsOnCreationAfterTheIntervalAndOnDemandSendingTheNextTokenBack() {
        val session = open(SessionConfiguration.Builder().defaultTrackingRequestInterval(5.0))
        val recorder = Recorder(session)
        // The tracking URL ends in the session id, and the server builds each nextToken as
        // "<id>-<count>".
        val sessionId = session.trackingUrl!!.substringAfterLast('/')
        awaitRequests(1)
        waitUntil { session.ads().size == 2 }
        val responses = recorder.of("tracking").size // the first may have come before the recorder
        fun awaitResponses(count: Int) = assertTrue("$count responses", waitUntil { recorder.of("tracking").size == responses + count })
        session.play(0.0, 0.5) // the first moving tick requests at once
        awaitRequests(2)
        awaitResponses(1)
        // The last request was at 0.5, and 5.0 − 0.5 = 4.5 is below the 5-second interval, so no
        // request goes out. At 5.5 the gap reaches 5.0.
        session.play(1.0, 5.0)
        assertEquals(2, queries().size)
        session.play(5.5, 5.5) // 5 past the last request
        awaitRequests(3)
        awaitResponses(2)

        // While stopped, playing through 6–12 sends nothing. The count stays at 3.
        runBlocking { session.tracker.stopUpdatingAdTrackingInfo() }
        session.play(6.0, 12.0)
        waitUntil(200)
        assertEquals(3, queries().size)
        runBlocking { session.tracker.startUpdatingAdTrackingInfo(5.0) }
        session.play(12.5, 12.5)
        awaitRequests(4)
        awaitResponses(3)
        // A null argument asks the server on demand, giving the fifth request.
        session.updateAdTrackingInfo(null)
        awaitRequests(5)

        // The creation request has no query. Each later request returns the token from the
        // previous answer, so tokens 1 to 4 follow.
        assertEquals(listOf("") + (1..4).map { "aws.nextToken=$sessionId-$it" }, queries())
        assertEquals(listOf("tracking false"), recorder.of("tracking").distinct())
        assertTrue(recorder.of("ui ad_tracking_info_response").all { it.endsWith("false") })
    }

    @Test
    fun playheadModeSendsTheRoundedPlayhead() {
        val session = open(SessionConfiguration.Builder().adTrackingUpdateMode(AdTrackingUpdateMode.PLAYHEAD))
        awaitRequests(1)
        waitUntil { session.ads().size == 2 }
        // The creation request already carried playhead 0. Of the two plays, only 2.5 adds a
        // request, sent as 2.
        session.play(0.5, 0.5)
        session.play(2.5, 2.5)
        awaitRequests(2)
        assertEquals(listOf("aws.playheadPositionInSeconds=0", "aws.playheadPositionInSeconds=2"), queries())
    }

    @Test
    fun updateAdTrackingInfoMergesDataAndAFailedRequestIsReported() {
        // The server never created a session with id "unknown", so any request to this URL gets
        // 404.
        val session = openSession(
            SessionConfiguration.Builder().trackingUrl("${server.baseUrl}/v1/tracking/unknown").defaultTrackingRequestInterval(-1.0).build()
        ).first!!
        val recorder = Recorder(session)
        // Data passed in directly is merged without asking the server, which is why "own" is the
        // only ad.
        session.updateAdTrackingInfo(response("""{"avails":[${avail("a", 100.0, ad("own", 100.0))}]}"""))
        assertTrue(waitUntil { recorder.of("tracking").isNotEmpty() })
        val ads = AtomicReference<List<AdData>>() // the receiver runs off the main thread
        session.getAllAds { ads.set(it) }
        assertTrue(waitUntil { ads.get() != null })
        assertEquals(listOf("own"), ads.get().map { it.adId })
        assertEquals(listOf("new own false", "tracking false"), recorder.lines.filter { !it.startsWith("ui") })

        session.updateAdTrackingInfo(null) // the server doesn't know the session
        assertTrue(waitUntil { recorder.of("tracking").size == 2 })
        assertEquals("tracking true", recorder.of("tracking").last())
        assertTrue(waitUntil { recorder.of("ui ad_tracking_info_response").last() == "ui ad_tracking_info_response true" })
    }
}
