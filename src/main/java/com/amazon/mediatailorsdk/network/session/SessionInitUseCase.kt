/*
 * Sends a session-initialization POST and turns the outcome into a Resource, never letting an
 * exception escape. The request uses the shared NetworkClient HTTP client with JSON content,
 * optional extra headers, per-call timeout and retry, and the client's user agent; a 2xx reply
 * becomes success, anything else an error.
 */
package com.amazon.mediatailorsdk.network.session

import com.amazon.mediatailorsdk.network.NetworkClient
import com.amazon.mediatailorsdk.network.Resource
import com.amazon.mediatailorsdk.network.retry
import com.amazon.mediatailorsdk.network.session.model.SessionInitRequest
import com.amazon.mediatailorsdk.network.session.model.SessionInitResponse
import com.amazon.mediatailorsdk.network.timeout
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.userAgent

class SessionInitUseCase(
    private val network: NetworkClient
) {
    suspend operator fun invoke(
        sessionInitUrl: String,
        data: SessionInitRequest,
        extraHeaders: Map<String, String>?,
        timeout: Long,
        maxRetry: Int
    ): Resource<SessionInitResponse> {
        val httpClient = network.httpClient
        val userAgent = NetworkClient.userAgent
        return try {
            val response = httpClient.post {
                url(sessionInitUrl)
                contentType(ContentType.Application.Json)
                // A null map adds no headers.
                extraHeaders?.forEach { key, value ->
                    header(key, value)
                }
                timeout(timeout)
                retry(maxRetry)
                userAgent(userAgent)
                setBody(data)
                method = HttpMethod.Post
            }
            if (response.status.isSuccess()) {
                // Request and response timestamps go into the success Resource, so a request at
                // 1000 answered at 1250 spans 250.
                val startTime = response.requestTime.timestamp
                val endTime = response.responseTime.timestamp
                // The body is read as nullable, so a success can carry null data.
                Resource.success(response.body<SessionInitResponse?>(), startTime, endTime)
            } else {
                // Any non-2xx status ignores the body and yields the fixed generic message.
                Resource.error(Throwable("Something went wrong"))
            }
        } catch (e: Exception) {
            val message = e.message
            // A case-insensitive match turns host-resolution failures into "Unreachable Server"; a
            // null message falls back to the generic text.
            if (message?.contains("unable to resolve host", true) == true) {
                Resource.error(Throwable("Unreachable Server"))
            } else {
                Resource.error(Throwable(message ?: "Something went wrong"))
            }
        } catch (e: Throwable) {
            Resource.error(e)
        }
    }
}
