/*
 * Fetches an ad tracking URL and wraps the outcome in a Resource instead of throwing. The caller's
 * params become query parameters, and the request passes 30000 to timeout and 7 to retry. A
 * non-success status and any thrown error both become Resource.error. A successful response yields
 * the decoded body with its request and response timestamps.
 */
package com.amazon.mediatailorsdk.network.tracking

import com.amazon.mediatailorsdk.network.NetworkClient
import com.amazon.mediatailorsdk.network.Resource
import com.amazon.mediatailorsdk.network.retry
import com.amazon.mediatailorsdk.network.timeout
import com.amazon.mediatailorsdk.network.tracking.model.AdTrackingResponse

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import io.ktor.http.userAgent

class AdTrackingUseCase(
    private val network: NetworkClient
) {
    suspend operator fun invoke(
        trackingUrl: String, params: HashMap<String, Any>
    ): Resource<AdTrackingResponse> {
        // Every Throwable is caught here, including failures while decoding the body.
        return try {
            val userAgent = NetworkClient.userAgent
            val response: HttpResponse = network.httpClient.get(trackingUrl) {
                params.forEach { (key, value) -> parameter(key, value) }
                timeout(30000L)
                retry(7)
                userAgent(userAgent)
            }

            // A non-success status returns a generic error without reading the body.
            if (!response.status.isSuccess()) {
                return Resource.error(Throwable("Something went wrong"))
            }
            val body = response.body<AdTrackingResponse?>()
            // Two timestamps travel with the body so callers can judge request timing.
            return Resource.success(body, response.requestTime.timestamp, response.responseTime.timestamp)
        } catch (e: Throwable) {
            // DNS failures are reported as an unreachable server
            if (e.message?.contains("unable to resolve host", true) == true) {
                // The host match ignores case.
                Resource.error(Throwable("Unreachable Server"))
            } else {
                Resource.error(e)
            }
        }
    }
}
