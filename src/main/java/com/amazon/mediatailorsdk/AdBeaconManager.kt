/*
 * Sends ad tracking beacons over HTTP as an AdObserver driven by ad lifecycle callbacks. onAdLoad
 * indexes the ad's tracking events by event type, onAdTrackingEvent looks each fired beacon up in
 * that index and passes it to sendBeacon, and onAdEnd drops the index, so beacons go out only
 * between a load and an end. Each beacon URL is fetched in its own coroutine, and
 * onAdBeaconResponse is called once per URL after its request settles, with the response's HTTP
 * status, or 0 when the request ended without a response.
 */
package com.amazon.mediatailorsdk

import com.amazon.mediatailorsdk.network.NetworkClient
import com.amazon.mediatailorsdk.network.Resource
import com.amazon.mediatailorsdk.network.retry
import com.amazon.mediatailorsdk.network.timeout
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.http.userAgent
import kotlinx.coroutines.launch

internal class AdBeaconManager(private val disableNoninteractiveBeacons: Boolean,
                               private val onAdBeaconResponse: (AdData, AdData.TrackingEvent, String, Int) -> Unit): AdObserver() {

    /**
     * Null outside a load/end pair, and while it is null onAdTrackingEvent ignores every event.
     */
    private var currentTrackingEventMap: HashMap<String, AdData.TrackingEvent>? = null

    private fun sendBeacon(adData: AdData, beacon: AdData.TrackingEvent?) {
        // A null beacon (for example a type with no map entry) or a null URL list sends nothing,
        // and blank URLs are skipped.
        beacon?.beaconUrls?.forEach { beaconUrl ->
            if (!beaconUrl.isBlank()) {
                threading.coroutineScope.launch {
                    var status = 0
                    val result = try {
                        val builder = HttpRequestBuilder()
                        builder.url(beaconUrl)
                        // Each request is set up with a 30000 ms timeout and a retry count of 7.
                        builder.timeout(30000L)
                        builder.retry(7)
                        builder.userAgent(NetworkClient.userAgent)
                        builder.method = HttpMethod.Get
                        val response = HttpStatement(builder, network.httpClient).execute()
                        status = response.status.value
                        if (!response.status.isSuccess()) {
                            Resource.error(Throwable("Something went wrong"))
                        } else {
                            Resource.success(response.body<String?>(),
                                response.requestTime.timestamp,
                                response.responseTime.timestamp)
                        }
                    } catch (e: Throwable) {
                        // A host lookup failure, matched case-insensitively in the message, is
                        // reported as an unreachable server; any other exception is kept as it is.
                        if (e.message?.contains("unable to resolve host", true) == true) {
                            Resource.error(Throwable("Unreachable Server"))
                        } else {
                            Resource.error(e)
                        }
                    }
                    onAdBeaconResponse.invoke(adData, beacon, beaconUrl, status)
                }
            }
        }
    }

    override fun onAdLoad(adData: AdData) {
        currentTrackingEventMap = HashMap()
        adData.trackingEvents?.forEach { trackingEvent ->
            if (!trackingEvent.eventType.isNullOrBlank()) {
                // A later tracking event with the same type replaces an earlier one in the map.
                currentTrackingEventMap!!.put(trackingEvent.eventType!!, trackingEvent)
            }
        }
    }

    override fun onAdEnd(adData: AdData) {
        currentTrackingEventMap = null
    }

    override fun onAdTrackingEvent(adData: AdData, adTrackingEvent: AdTrackingEvent) {
        currentTrackingEventMap?.let { trackingEventMap ->
            if (adData.playCount == 1) {
                // Only the first play of an ad sends beacons, and when
                // disableNoninteractiveBeacons is set, noninteractive beacons are dropped as well.
                adTrackingEvent.beacons.forEach { beacon ->
                    if (!disableNoninteractiveBeacons || !beacon.noninteractive) {
                        sendBeacon(adData, trackingEventMap[beacon.type])
                    }
                }
            }
        }
    }
}
