/*
 * Tests session creation against a MockWebServer on the local port. Every POST gets the current
 * initAnswer, which a test may swap before opening a session, and every other request gets 404, so
 * tracking calls are recorded but carry no data. Requests queue in arrival order: the init POST
 * comes first and the creation-time tracking GET follows it. initBody skips those GETs to read the
 * next init body. The PAL test also relies on process-wide state: the nonce loader field, the log
 * level and ShadowLog.
 */
package com.amazon.mediatailorsdk

import android.view.MotionEvent
import com.amazon.mediatailorsdk.logs.LogLevel
import com.amazon.mediatailorsdk.logs.Logger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.Dispatcher
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * Gives a 200 response, the MockResponse default code, with a JSON content type, so the init
     * body is read as JSON.
     */
    private fun answer(body: String) = MockResponse(headers = Headers.headersOf("Content-Type", "application/json"), body = body)
    // Session init requests get this answer, tracking requests 404
    private var initAnswer = answer("""{"manifestUrl":"/v1/master/s/index.m3u8","trackingUrl":"tracking/s"}""")
    /**
     * JUnit makes a new instance for each test, so each test starts its own server here and
     * close() stops it after the test.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // initAnswer is read when each request arrives, not when the server is built, so the
            // reassignments in the failure test take effect for the next openSession.
            override fun dispatch(request: RecordedRequest) = if (request.method == "POST") initAnswer else MockResponse(code = 404)
        }
        start()
    }

    @After
    fun close() = server.close()

    /**
     * With zero init retries, each openSession makes at most one POST, so the 404 case fails at
     * once and initBody pairs one POST with one session.
     */
    private fun initConfig() = SessionConfiguration.Builder()
        .sessionInitUrl(server.url("/v1/session/a/index.m3u8").toString())
        .sessionInitMaxRetries(0u)

    /**
     * Tracking GETs can arrive between init POSTs, so this drains the queue up to the next POST
     * and returns its parsed body. If no POST arrives within 5 seconds, the !! throws and fails
     * the test.
     */
    private fun initBody(): JsonObject {
        while (true) {
            val request = server.takeRequest(5, TimeUnit.SECONDS)!!
            if (request.method == "POST") return json.parseToJsonElement(request.body!!.utf8()).jsonObject
        }
    }

    @Test
    fun createSessionSendsInitRequestAndResolvesItsUrls() {
        val features = SessionFeatures.Builder().overlayAvails(false).adSignaling(true)
            .reportingMode(SessionReportingMode.SERVER)
            .extra(mapOf("origin" to JsonPrimitive("extra"), "reportingMode" to JsonPrimitive("client"))).build()
        // The expected body shows the precedence: extra keys override both origin params and
        // features ("origin" o→extra, reportingMode SERVER→client), "kept" passes through, and
        // playerParams is nested under its own key.
        val (session, error) = openSession(
            initConfig().originParams(mapOf("origin" to "o", "kept" to "k")).sessionFeatures(features)
                .playerParams(mapOf("p" to "1")).sessionInitHeaders(mapOf("X-Test" to "yes")).userAgent("TestAgent/1").build()
        )
        assertNull(error)
        // No timeout is needed because the init POST is sent before any tracking request.
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("yes", request.headers["X-Test"])
        assertEquals("TestAgent/1", request.headers["User-Agent"])
        assertEquals(
            json.parseToJsonElement(
                """{"origin":"extra","kept":"k","overlayAvails":"off","adSignaling":{"enabled":"true"},
                   "reportingMode":"client","playerParams":{"p":"1"}}"""
            ),
            json.parseToJsonElement(request.body!!.utf8())
        )
        // "/v1/master/…" is an absolute path, so it resolves against the server root. "tracking/s"
        // is relative, so it resolves against the init URL's folder /v1/session/a/ and gives
        // /v1/session/a/tracking/s.
        assertEquals(server.url("/v1/master/s/index.m3u8").toString(), session!!.playbackUrl)
        assertEquals(server.url("/v1/session/a/tracking/s").toString(), session.trackingUrl)
        // The first tracking request goes out on creation, with the configured user agent
        val tracking = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/v1/session/a/tracking/s", tracking.target)
        assertEquals("TestAgent/1", tracking.headers["User-Agent"])
    }

    @Test
    fun createSessionReportsFailedAndInvalidInitResponses() {
        // A non-2xx init answer gives FAILED_INIT_RESPONSE. A 200 answer without manifestUrl, as
        // on the next lines, gives INVALID_INIT_RESPONSE and no session.
        initAnswer = MockResponse(code = 404)
        assertEquals(SessionErrorCode.FAILED_INIT_RESPONSE.value, openSession(initConfig().build()).second?.code)
        initAnswer = answer("""{"trackingUrl":"/t"}""")
        val (session, error) = openSession(initConfig().build())
        assertNull(session)
        assertEquals(SessionErrorCode.INVALID_INIT_RESPONSE.value, error?.code)
    }

    @Test
    fun createSessionWithoutInitUrlUsesTheConfiguredTrackingUrl() {
        val trackingUrl = server.url("/v1/tracking/t").toString()
        val session = openSession(SessionConfiguration.Builder().trackingUrl(trackingUrl).build()).first!!
        assertNull(session.playbackUrl)
        assertEquals(trackingUrl, session.trackingUrl)
        assertEquals("/v1/tracking/t", server.takeRequest(5, TimeUnit.SECONDS)!!.target)

        // With neither an init URL nor a tracking URL, a session is still created, just without
        // URLs.
        val bare = openSession(SessionConfiguration.Builder().build()).first!!
        assertNull(bare.playbackUrl)
        assertNull(bare.trackingUrl)
    }

    @Test
    fun palNonceGoesWithTheInitRequestAndPlayerSignalsReachTheNonceManager() {
        val params = PalNonceRequestParams.Builder().sessionId("s").videoWidth(640).build()
        // Without initPal: a warning, and a session without nonce
        Class.forName("com.amazon.mediatailorsdk.PAL_androidKt").getDeclaredField("currentNonceLoader")
            .apply { isAccessible = true }.set(null, null)
        // The level must let warnings through, and the log is cleared so only this session's
        // warning is matched.
        MediaTailor.setLogLevel(LogLevel.WARNING)
        ShadowLog.clear()
        assertNull(openSession(initConfig().palNonceRequestParams(params).build()).first!!.palNonce)
        assertNull(initBody()["playerParams"])
        assertTrue(ShadowLog.getLogsForTag(Logger.TAG).any { "PAL isn't initialized" in it.msg })

        // A nonce string given by the app is sent as it is, without PAL
        MediaTailor.initPal(RuntimeEnvironment.getApplication(), PalConsentSettings.Builder().build())
        assertEquals("given", openSession(initConfig().palNonceString("given").palNonceRequestParams(params).build()).first!!.palNonce)
        // The nonce travels in the init body as playerParams.givn.
        assertEquals("given", initBody()["playerParams"]!!.jsonObject["givn"]!!.jsonPrimitive.content)

        val session = openSession(initConfig().palNonceRequestParams(params).build()).first!!
        assertNotNull(session.palNonce)
        assertEquals(session.palNonce, initBody()["playerParams"]!!.jsonObject["givn"]!!.jsonPrimitive.content)

        ShadowLog.clear()
        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 2f, 0)
        // Reads each signal back from the PAL-tagged log lines, dropping the message prefix.
        fun signals() = ShadowLog.getLogsForTag("PAL").map { it.msg.removePrefix("NonceManager got ") }
        runBlocking { session.tracker.onPlaybackEvent(PlaybackEvent.START) }
        session.onVideoClick(touch) // no ad: PAL is not told
        // Gives a wrongly sent touch signal time to show up before the ad-time signals are
        // counted.
        waitUntil(200)
        // The avail holds one ad, and play(9.0, 11.0) moves the playhead into it. The
        // clickthrough, the video click and the player-control click then give adClick and two
        // adTouch signals, four with playbackStart.
        runBlocking { session.tracker.updateAdTrackingInfo(response("""{"avails":[${avail("a", 10.0, ad("ad", 10.0))}]}""")) }
        session.play(9.0, 11.0)
        runBlocking { session.tracker.onAdClickthrough() }
        session.onVideoClick(touch)
        session.onPlayerControlClick(touch)
        assertTrue(waitUntil { signals().size == 4 })
        // This span is past the ad, so the clickthrough sends nothing and only END adds a fifth
        // signal.
        session.play(21.0, 22.0)
        runBlocking { session.tracker.onAdClickthrough() }
        runBlocking { session.tracker.onPlaybackEvent(PlaybackEvent.END) }
        assertTrue(waitUntil { signals().size == 5 })
        assertEquals(listOf("playbackStart", "adClick", "adTouch(1.0, 2.0)", "adTouch(1.0, 2.0)", "playbackEnd"), signals())
    }
}
