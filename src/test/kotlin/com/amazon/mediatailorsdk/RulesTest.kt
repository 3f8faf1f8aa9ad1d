/*
 * Rule tests that need no session server. Sessions without an init URL get tracking data pushed
 * directly as JSON built with the harness helpers, and then playhead ticks whose callbacks are
 * recorded. The tests cover quartile offsets and seek handling, ad updates and removal,
 * positioning by program date-time and the parsing of XML extensions. Further tests cover the
 * time-string and URL helpers, the two binary searches at their edges, SessionInitRequest encoding
 * and decoding, and the passing of uncaught coroutine failures to errorsState. Playback tests
 * share the sessionWith and event builders, while the parsing and helper tests call the library
 * functions directly.
 */
package com.amazon.mediatailorsdk

import com.amazon.mediatailorsdk.network.session.model.SessionInitRequest
import com.amazon.mediatailorsdk.utils.absoluteUrl
import com.amazon.mediatailorsdk.utils.binarySearchExact
import com.amazon.mediatailorsdk.utils.binarySearchExactOrRightBelow
import com.amazon.mediatailorsdk.utils.iso8601IntervalToSeconds
import com.amazon.mediatailorsdk.utils.isoTimeStringToSeconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The Recorder is attached before the data is pushed, so the onNewAd lines of that first
     * update are kept.
     */
    private fun sessionWith(data: String, config: SessionConfiguration.Builder = SessionConfiguration.Builder()): Pair<Session, Recorder> {
        val session = openSession(config.build()).first!!
        val recorder = Recorder(session)
        runBlocking { session.tracker.updateAdTrackingInfo(response(data)) }
        return session to recorder
    }

    private fun event(type: String, start: Double) = """{"eventType":"$type","startTimeInSeconds":$start}"""

    @Test
    fun quartilesOutsideTheAdSeeksAndCompleteNearTheEnd() {
        // For an ad of 10 s starting at start, gives quartile events at offsets 0, 5, 11 and 10.
        fun events(start: Double) = ""","trackingEvents":[${event("firstQuartile", start)},${event("midpoint", start + 5)},""" +
            """${event("thirdQuartile", start + 11)},${event("complete", start + 10)}]"""
        val (session, recorder) = sessionWith(
            """{"avails":[${avail("v", 100.0, ad("a", 100.0, more = events(100.0)), ad("b", 120.0, more = events(120.0)),
                ad("c", 140.0, more = events(140.0)))}]}"""
        )
        // Offsets are kept only inside the ad (0 < offset < duration + 0.01)
        assertEquals(listOf(0.0, 5.0, 0.0, 10.0), session.ads()[0].quartileEventOffsets!!.toList())

        // Enters a at 100; ticks 100.5 to 103 give progress 0.5 to 3.0.
        session.play(99.0, 103.0)
        // After the jump, progress resumes at 6.5 and never reports 4 to 6, so the midpoint at
        // offset 5 is never sent for a.
        session.play(106.0, 107.5) // a seek forward: 106 is not evaluated, and midpoint is skipped over
        session.play(104.0, 104.0) // backwards: not evaluated
        session.play(112.0, 112.5) // a ends after a seek
        // b is played from its start through 127.5, passing its midpoint at 125.
        session.play(119.5, 127.5)
        session.play(131.0, 131.5) // b ends after 7.5 of 10 s: not near enough the end for COMPLETE
        // c is played through 148 and passes its midpoint at 145. The complete offset at 150 is
        // never ticked, so COMPLETE for c comes from ending near enough to its end.
        session.play(139.5, 148.0)
        session.play(151.0, 151.5) // c ends after 8 of 10 s
        val common = listOf("LOADED", "START", "IMPRESSION")
        assertEquals(
            common.map { "event a $it" } + "end a" + (common + "MID_POINT").map { "event b $it" } + "end b" +
                (common + "MID_POINT" + "COMPLETE").map { "event c $it" } + "end c",
            recorder.lines.filter { it.startsWith("event") || it.startsWith("end") }
        )
        assertEquals(listOf(0.5, 1.0, 1.5, 2.0, 2.5, 3.0, 6.5, 7.0, 7.5), recorder.of("progress a").map { it.split(' ')[2].toDouble() })
    }

    @Test
    fun updatedAdsKeepTheirPlayCountAndRemovedAdsGoOnlyWithDetectAdRemoval() {
        // The same steps run once with removal detection and once without. x plays once from 0 to
        // 2, then an update keeps only x, shortened to 8 s.
        for (detect in listOf(true, false)) {
            val (session, recorder) = sessionWith(
                """{"avails":[${avail("v", 0.0, ad("x", 0.0), ad("y", 10.0))}]}""",
                SessionConfiguration.Builder().detectAdRemoval(detect)
            )
            session.play(0.0, 2.0)
            runBlocking { session.tracker.updateAdTrackingInfo(response("""{"avails":[${avail("v", 0.0, ad("x", 0.0, 8.0))}]}""")) }
            waitUntil(20)
            // Only with detectAdRemoval is y dropped. Either way x takes the new duration, keeps
            // its playCount of 1, and is announced again with the replacement flag, while y is not
            // announced again.
            assertEquals(if (detect) listOf("x") else listOf("x", "y"), session.ads().map { it.adId })
            assertEquals(8.0, session.ads()[0].duration, 0.0)
            assertEquals(1, session.ads()[0].playCount)
            assertEquals(listOf("new x false", "new y false", "new x true"), recorder.of("new"))
        }
    }

    @Test
    fun programDateTimePositionsTheAdsOnceTheyCarryDates() {
        val epoch = 1_767_225_600.0 // 2026-01-01T00:00:00Z
        val dated = """{"availId":"v","startTimeInSeconds":1000.0,"availProgramDateTime":"2026-01-01T00:00:00Z","durationInSeconds":20.0,
            "ads":[${ad("p", 1000.0, more = ",\"adProgramDateTime\":\"2026-01-01T00:00:00Z\"")},${ad("q", 1010.0)}]}"""
        val (session, recorder) = sessionWith("""{"avails":[$dated]}""")
        // q has no date of its own: the avail's offset gives it one
        assertEquals(listOf(epoch, epoch + 10), session.ads().map { it.startDate })
        session.play(0.0, 3.0) // no program date-time: positions 0..3 have no ad
        // Dated ticks run from epoch - 1.5 to epoch + 11, so p plays from playhead 5 to 15 and q
        // starts at 15. The timeline starts of 1000 and 1010 are never reached.
        session.play(3.5, 16.0, programDateTimeOffset = epoch - 5) // the date of playhead 5 is the ad's
        assertEquals(listOf("load p", "start p", "end p", "load q", "start q"), recorder.lines.filter { it.split(' ')[0] in setOf("load", "start", "end") })
        // The last tick, 16.0, is 1 s into q.
        assertEquals("progress q 1.0", recorder.lines.last { it.startsWith("progress") })
    }

    @Test
    fun extensionsInBothLayoutsAndMalformedXmlSkipped() {
        val verification = adVerificationFromExtension(
            """<AdVerifications><Verification vendor="v.example"><JavaScriptResource apiFramework="omid">
               <![CDATA[ https://v.example/omid.js ]]></JavaScriptResource><VerificationParameters><![CDATA[p=1]]>
               </VerificationParameters></Verification></AdVerifications>"""
        )!!
        assertEquals("v.example", verification.vendor)
        // The spaces around the CDATA URL are trimmed away.
        assertEquals("https://v.example/omid.js", verification.javaScriptResource!!.single().uri)
        assertEquals("p=1", verification.verificationParameters)
        // A verification without a vendor attribute yields null, as does unclosed XML.
        assertNull(adVerificationFromExtension("<AdVerifications><Verification><JavaScriptResource>x</JavaScriptResource></Verification></AdVerifications>"))
        assertNull(adVerificationFromExtension("<AdVerifications><Verification vendor='v'><JavaScriptResource>u</Verification>"))

        val nested = adChoicesFromExtension(
            """<Icon program="AdChoices" width="16" xPosition="right"><StaticResource>https://i.example/i.png</StaticResource>
               <IconClicks><IconClickThrough>https://i.example/about</IconClickThrough><IconClickFallbackImages>
               <IconClickFallbackImage width="10" height="20"><AltText>alt</AltText><StaticResource>https://i.example/f.png</StaticResource>
               </IconClickFallbackImage></IconClickFallbackImages></IconClicks></Icon>"""
        )!!.single()
        // Attributes stay strings ("16", not a number).
        assertEquals(listOf("AdChoices", "16", "right", "https://i.example/i.png", "https://i.example/about"),
            listOf(nested.program, nested.width, nested.xPosition, nested.staticResource, nested.iconClicks!!.iconClickThrough))
        val image = nested.iconClicks!!.iconClickFallbackImages!!.single()
        assertEquals(listOf("10", "20", "alt", "https://i.example/f.png"), listOf(image.width, image.height, image.altText, image.staticResource))

        // The second layout: a bare IconClickFallbackImages with a program attribute gives one
        // icon whose iconClicks holds those images. Children that are missing leave null fields.
        val standalone = adChoicesFromExtension(
            """<IconClickFallbackImages program="GoogleWhyThisAd"><IconClickFallbackImage width="5"><AltText>why</AltText>
               </IconClickFallbackImage><IconClickFallbackImage><StaticResource>https://i.example/2.png</StaticResource>
               </IconClickFallbackImage></IconClickFallbackImages>"""
        )!!.single()
        assertEquals("GoogleWhyThisAd", standalone.program)
        assertEquals(listOf("why", null), standalone.iconClicks!!.iconClickFallbackImages!!.map { it.altText })
        assertEquals(listOf(null, "https://i.example/2.png"), standalone.iconClicks!!.iconClickFallbackImages!!.map { it.staticResource })
        // Unclosed XML and an unknown root element both yield null.
        assertNull(adChoicesFromExtension("<Icon program='p'><IconClicks></Icon>"))
        assertNull(adChoicesFromExtension("<Other/>"))
    }

    @Test
    fun timeStringsAndUrls() {
        // 1 h + 2 min + 3.5 s = 3600 + 120 + 3.5 = 3723.5.
        assertEquals(3723.5, iso8601IntervalToSeconds("PT1H2M3.5S")!!, 0.0)
        assertEquals(15.0, iso8601IntervalToSeconds("PT15S")!!, 0.0)
        // A zero day part is accepted, while P1D, a blank string and a seconds value with two dots
        // all give null.
        assertEquals(120.0, iso8601IntervalToSeconds("P0DT2M")!!, 0.0)
        listOf(null, " ", "P1D", "PT1.2.3S").forEach { assertNull(it, iso8601IntervalToSeconds(it)) }
        // 1 min + 5.5 s = 65.5. The clock form is required, so "5s" gives null.
        assertEquals(65.5, isoTimeStringToSeconds("00:01:05.500")!!, 0.0)
        assertNull(isoTimeStringToSeconds("5s"))
        assertNull(isoTimeStringToSeconds(null))
        // A path starting with / keeps only the base's scheme and host. A bare relative path
        // replaces the base's last segment (y becomes c). An absolute URL is returned as it is,
        // even with a null base.
        assertEquals("http://h.example/a/b", absoluteUrl("/a/b", "http://h.example/x/y"))
        assertEquals("http://h.example/x/c?d=1", absoluteUrl("c?d=1", "http://h.example/x/y"))
        assertEquals("http://o.example/z", absoluteUrl("http://o.example/z", "http://h.example/x"))
        assertEquals("http://o.example/z", absoluteUrl("http://o.example/z", null))
    }

    @Test
    fun binarySearchesAtTheEdges() {
        val starts = arrayListOf(10.0, 20.0, 30.0)
        // The comparator is target minus item, so a negative value means the target lies before
        // the item.
        val compare = { target: Double, item: Double -> target - item }
        // The exact search gives -1 for any value not in the list.
        assertEquals(listOf(-1, 0, -1, 1, -1, 2, -1), listOf(5.0, 10.0, 15.0, 20.0, 25.0, 30.0, 35.0).map { binarySearchExact(it, starts, compare) })
        // The other search gives the index of the greatest start not above the target: 25 gives 1
        // and 35 gives 2, and only a target below the first start gives -1.
        assertEquals(listOf(-1, 0, 0, 1, 1, 2, 2), listOf(5.0, 10.0, 15.0, 20.0, 25.0, 30.0, 35.0).map { binarySearchExactOrRightBelow(it, starts, compare) })
        assertEquals(listOf(-1, 0, 0), listOf(5.0, 10.0, 15.0).map { binarySearchExactOrRightBelow(it, arrayListOf(10.0), compare) })
        assertEquals(-1, binarySearchExact(10.0, arrayListOf(), compare))
        assertEquals(-1, binarySearchExactOrRightBelow(10.0, arrayListOf(), compare))
    }

    @Test
    fun sessionInitRequestSerializesBothWays() {
        val root = hashMapOf<String, JsonElement>("a" to JsonPrimitive(1), "playerParams" to JsonPrimitive("root"))
        fun encoded(playerParams: HashMap<String, String>) = json.parseToJsonElement(json.encodeToString(SessionInitRequest(root, playerParams)))
        // A non-empty playerParams map is written under playerParams, in place of the root's own
        // entry.
        assertEquals(json.parseToJsonElement("""{"a":1,"playerParams":{"k":"v"}}"""), encoded(hashMapOf("k" to "v")))
        // An empty map leaves the root's own playerParams value in place.
        assertEquals(json.parseToJsonElement("""{"a":1,"playerParams":"root"}"""), encoded(hashMapOf()))

        val decoded = json.decodeFromString<SessionInitRequest>("""{"a":1,"playerParams":{"k":"v","n":2}}""")
        assertEquals(mapOf("a" to JsonPrimitive(1)), decoded.rootParams)
        // On decoding, an object playerParams is split out of the root, and its values become
        // strings, so 2 becomes "2".
        assertEquals(mapOf("k" to "v", "n" to "2"), decoded.playerParams)
        // A playerParams that is not an object stays at the root
        assertEquals(JsonPrimitive("x"), json.decodeFromString<SessionInitRequest>("""{"playerParams":"x"}""").rootParams["playerParams"])
    }

    @Test
    fun uncaughtFailuresReachErrorListeners() {
        val failures = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
        // UNDISPATCHED runs the collector on this thread up to its first suspension, so collection
        // has begun before the failure is launched.
        val listening = threading.coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) { threading.errorsState.collect { failures += it } }
        val failure = IllegalStateException("failed")
        // join returns once the child has ended. The test expects the failure itself to reach
        // errorsState and not this thread.
        runBlocking { threading.coroutineScope.launch { throw failure }.join() }
        assertTrue(waitUntil { failures.isNotEmpty() })
        listening.cancel()
        // Exactly one failure arrives, and it is the thrown instance.
        assertEquals(listOf(failure), failures)
    }
}
