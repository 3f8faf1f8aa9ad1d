/*
 * What a video app does with the library, run under Robolectric as its Android host:
 *   mvn -B test -Dtest=Example [-Dschedule=path/to/schedule.json]
 * It starts the session server stand-in with an ad schedule, opens a session with PAL, plays
 * through the schedule in 0.5 s playhead ticks and prints every callback, the ads, and the requests
 * the server got.
 */
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import com.amazon.mediatailorsdk.AdData
import com.amazon.mediatailorsdk.AdObserver
import com.amazon.mediatailorsdk.AdTrackingEvent
import com.amazon.mediatailorsdk.MediaTailor
import com.amazon.mediatailorsdk.NonLinearAdsData
import com.amazon.mediatailorsdk.PalConsentSettings
import com.amazon.mediatailorsdk.PalNonceRequestParams
import com.amazon.mediatailorsdk.PlaybackEvent
import com.amazon.mediatailorsdk.Session
import com.amazon.mediatailorsdk.SessionConfiguration
import com.amazon.mediatailorsdk.SessionFeatures
import com.amazon.mediatailorsdk.SessionUiEvent
import com.amazon.mediatailorsdk.logs.LogLevel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sessionserver.SessionServer
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * Robolectric supplies the Android classes this program uses (Looper, Log, MotionEvent) and the
 * application passed to initPal, so it runs as a JUnit test with no device.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    // Main-dispatcher callbacks run only while the main looper is idled
    private fun waitFor(millis: Long, done: () -> Boolean = { false }) {
        // Polls every 10 ms and idles the main looper each round. The do-while idles at least once
        // even when millis is 0. With the default done the call just runs the looper for about
        // millis, as waitFor(200) does below.
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (!done() && System.currentTimeMillis() < end)
        // A last idle runs whatever was posted during the final sleep, before the caller reads any
        // state.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Blocks up to 10 s for createSession's callback and returns the session it delivered. It
     * returns null both when the callback passed no session and when the callback never arrived in
     * time.
     */
    private fun openSession(config: SessionConfiguration): Session? {
        var session: Session? = null
        var answered = false
        MediaTailor.createSession(config) { newSession, error ->
            println("createSession -> session ${newSession != null}, error ${error?.code} ${error?.message ?: ""}")
            session = newSession
            answered = true
        }
        waitFor(10_000) { answered }
        return session
    }

    /**
     * Prints one line per AdObserver callback. It is registered only on the server-backed session,
     * so the session without init URL reports nothing through it.
     */
    private val observer = object : AdObserver() {
        override fun onTrackingInfoResponse(failed: Boolean) = println("onTrackingInfoResponse failed=$failed")
        override fun onNewAd(adData: AdData, isReplacement: Boolean) =
            println("onNewAd ${adData.adId} ${adData.duration}s @ ${adData.start}s replacement=$isReplacement")
        override fun onNewNonLinearAds(adData: NonLinearAdsData) = println("onNewNonLinearAds ${adData.availId} @ ${adData.start}s")
        override fun onAdLoad(adData: AdData) = println("onAdLoad ${adData.adId}")
        override fun onAdStart(adData: AdData, adElapsedTime: Double, playhead: Double) =
            println("onAdStart ${adData.adId} elapsed=$adElapsedTime playhead=$playhead")
        override fun onAdProgress(adData: AdData, adElapsedTime: Double, playhead: Double) =
            println("onAdProgress ${adData.adId} elapsed=$adElapsedTime")
        override fun onAdEnd(adData: AdData) = println("onAdEnd ${adData.adId}")
        override fun onAdClick(adData: AdData) = println("onAdClick ${adData.adId}")
        override fun onAdTrackingEvent(adData: AdData, adTrackingEvent: AdTrackingEvent) =
            println("onAdTrackingEvent ${adData.adId} ${adTrackingEvent.debugName}")
        override fun onAdBeaconResponse(adData: AdData, beaconInfo: AdData.TrackingEvent, beaconUrl: String, status: Int) =
            println("onAdBeaconResponse ${adData.adId} ${beaconInfo.eventType} $beaconUrl $status")
        override fun onNonLinearAdsStart(adData: NonLinearAdsData, adElapsedTime: Double, playhead: Double) =
            println("onNonLinearAdsStart ${adData.availId} playhead=$playhead")
        override fun onNonLinearAdsEnd(adData: NonLinearAdsData) = println("onNonLinearAdsEnd ${adData.availId}")
    }

    @Test
    fun run() {
        // Sends android.util.Log output, including the library's logs and the final Log.i, to
        // standard output next to the println lines.
        ShadowLog.stream = System.out
        // The default path is relative, so it resolves against the working directory the test runs
        // in.
        val schedule = File(System.getProperty("schedule") ?: "example/schedule.json")
        // use closes the server when the block ends. This also covers the early return when no
        // session opens, because use is inline and closes in a finally.
        SessionServer(schedule).use { server ->
            MediaTailor.setLogLevel(LogLevel.INFO)

            // A session without an init URL: no playback URL, no tracking; asking it to poll is
            // a harmless mistake that the library warns about.
            val local = openSession(SessionConfiguration.Builder().build())
            println("session without init URL: playbackUrl=${local?.playbackUrl} trackingUrl=${local?.trackingUrl}")
            local?.startUpdatingAdTrackingInfo(5.0)
            // Gives the main looper 200 ms to run what the poll request posted, before PAL is set
            // up.
            waitFor(200)

            // PAL is set up with the Robolectric application before the second session is opened.
            // That session passes palNonceRequestParams, and its palNonce is printed once it
            // opens.
            MediaTailor.initPal(RuntimeEnvironment.getApplication(), PalConsentSettings.Builder().allowStorage(true).build())
            // The init URL points at the local server, so the requests this session makes show up
            // in server.requests, which is printed at the end.
            val config = SessionConfiguration.Builder()
                .sessionInitUrl("${server.baseUrl}/v1/session/example/channel/index.m3u8")
                .sessionInitHeaders(mapOf("X-Example-Header" to "example"))
                .userAgent("ExamplePlayer/1.0")
                .originParams(mapOf("origin_access" to "example"))
                .playerParams(mapOf("player_id" to "42"))
                .sessionFeatures(
                    SessionFeatures.Builder().overlayAvails(false).adSignaling(true)
                        .extra(mapOf("adsParams" to JsonObject(mapOf("genre" to JsonPrimitive("news"))))).build()
                )
                .palNonceRequestParams(PalNonceRequestParams.Builder().videoWidth(1280).videoHeight(720).build())
                .build()
            val session = openSession(config) ?: return
            println("playbackUrl=${session.playbackUrl}\ntrackingUrl=${session.trackingUrl}\npalNonce=${session.palNonce}")

            session.addAdObserver(observer)
            // Registers one listener per SessionUiEvent value. Each listener appends only the
            // fields that are non-null for that event, so an event with none prints just its key
            // and ad id.
            SessionUiEvent.values().forEach { uiEvent ->
                session.addUiEventListener(uiEvent) { event, data ->
                    val countdown = data.adCountdown?.let { " toAdEnd=${it.toAdEnd} toAvailEnd=${it.toAvailEnd} toSkip=${it.toSkipThreshold}" } ?: ""
                    // The linear ad id is used first. A non-linear event shows its avail id, and
                    // any other event an empty string.
                    val ad = data.adObject?.adData?.adId ?: data.nonLinearAdsObject?.adData?.availId ?: ""
                    println("UI ${event.key} $ad$countdown" +
                        (data.timeToNextAd?.let { " timeToNextAd=$it" } ?: "") +
                        (data.adClickthroughUrl?.let { " clickthrough=$it" } ?: "") +
                        (data.failedAdTrackingInfoRequest?.let { " failed=$it" } ?: ""))
                }
            }
            // Lets work posted by the registrations run before playback starts.
            waitFor(500)

            session.onPlaybackEvent(PlaybackEvent.START)
            // Ticks run from 0 to 62 inclusive, 125 in all. Because 0.5 is exact in binary, the
            // sums hit 12.0, 12.5, 14.0 and 16.0 exactly, so the when below can compare doubles
            // with equality.
            var playhead = 0.0
            while (playhead <= 62.0) {
                session.onPlayheadUpdate(playhead, null)
                when (playhead) {
                    // With the default schedule, ad-1 runs from 10 s for 15 s, so the pause,
                    // resume, clickthrough and video click all fall inside ad-1.
                    12.0 -> session.onPlaybackEvent(PlaybackEvent.PAUSE)
                    12.5 -> session.onPlaybackEvent(PlaybackEvent.RESUME)
                    14.0 -> session.onAdClickthrough()
                    // A synthetic touch down at x 320, y 180, with down time and event time 0.
                    16.0 -> session.onVideoClick(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 320f, 180f, 0))
                }
                // Lets each tick's callbacks run before the next tick, as with a player reporting
                // in real time.
                waitFor(20)
                playhead += 0.5
            }
            session.onPlaybackEvent(PlaybackEvent.END)

            // Counts the receivers that have answered; the wait below ends when both have
            // answered, or after 2 s.
            val done = AtomicInteger() // these receivers run off the main thread
            session.getAllAds { ads ->
                ads.forEach { println("ad ${it.adId} ${it.duration}s @ ${it.start}s played ${it.playCount}x clickThrough=${it.videoClickThrough} skipOffset=${it.skipOffset} quartiles=${it.quartileEventOffsets?.toList()} verifications=${it.adVerifications?.map { v -> v.vendor }} icons=${it.icons?.map { i -> i.program }}") }
                done.incrementAndGet()
            }
            session.getAllNonLinearAds({ ads ->
                ads.forEach { println("nonlinear ${it.availId} ${it.duration}s @ ${it.start}s ${it.nonLinearAdList?.map { ad -> ad.adId }}") }
                done.incrementAndGet()
            }, true)
            waitFor(2_000) { done.get() == 2 }

            println("Requests the session server got:")
            // Prints a copy taken at this point, so requests that arrive while it prints don't
            // change what is iterated.
            server.requests.toList().forEach { println("  $it") }
            Log.i("Example", "done")
        }
    }
}
