/*
 * Wraps Ktor GET and POST calls so they never throw, returning a Resource that holds either the
 * decoded body with request and response timestamps or an error. Both wrappers set the same
 * per-request timeout, retry policy and user agent through the two builder extensions at the end.
 * They then hand the response to toResponse, which checks the status before decoding.
 */
package com.amazon.mediatailorsdk.network

import com.amazon.mediatailorsdk.getPlatform
import com.amazon.mediatailorsdk.logs.Logger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.retry
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.userAgent
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Holds the HTTP client that every request goes through, with what those requests use installed:
 * JSON bodies whose unknown keys are ignored, per-request timeouts and retries.
 */
class NetworkClient {
    val httpClient: HttpClient = httpClient {
        install(ContentNegotiation) {
            json(Json { ignoreUnknownKeys = true })
        }
        install(HttpTimeout)
        install(HttpRequestRetry)
    }

    companion object {
        /**
         * Sent with every request. It names the SDK and the platform until initSession sets the
         * configured user agent.
         */
        var userAgent: String = "${Logger.TAG} (${getPlatform().name})"
            private set

        fun setUserAgent(value: String) {
            userAgent = value
        }
    }
}

internal suspend inline fun <reified T> HttpClient.safeGet(
    url: String,
    params: HashMap<String, Any?> = hashMapOf(),
    timeout: Long = 30_000L,
    maxRetry: Int = 7,
    userAgent:String = NetworkClient.userAgent
): Resource<T?> {
    return runCatching {
        get(url) {
            // Each map entry becomes a query parameter; with the default empty map the URL is sent
            // unchanged.
            params.forEach {
                parameter(it.key, it.value)
            }
            timeout(timeout)
            retry(maxRetry)
            userAgent(userAgent)
        }.toResponse<T>()
    }.getOrElse {
        // DNS lookup failures are reported as an unreachable server
        if (it.message?.contains("unable to resolve host", true) == true)
            // The original exception is replaced, so callers see only this fixed message for DNS
            // failures.
            Resource.error(Throwable("Unreachable Server"))
        else {
            Resource.error(it)
        }
    }
}

/**
 * The data object is sent as a JSON body. Extra headers are appended after the content type is
 * set.
 */
internal suspend inline fun <reified T, reified P> HttpClient.safePost(
    url: String,
    data: P,
    extraHeaders: Map<String, String>? = null,
    timeout: Long = 30_000L,
    maxRetry: Int = 7,
    userAgent:String = NetworkClient.userAgent
): Resource<T?> {
    return try {
        post(url) {
            contentType(ContentType.Application.Json)
            setBody(data)
            extraHeaders?.forEach {
                headers.append(it.key, it.value)
            }
            timeout(timeout)
            retry(maxRetry)
            userAgent(userAgent)
        }.toResponse<T>()
    } catch (e: Exception) {
        // DNS lookup failures are reported as an unreachable server
        if (e.message?.contains("unable to resolve host", true) == true)
            Resource.error(Throwable("Unreachable Server"))
        else {
            // Only the message is kept, so the original exception type and stack are lost. The
            // fallback text covers exceptions whose message is null.
            Resource.error(Throwable(e.message ?: "Something went wrong"))
        }
    } catch (e: Throwable) {
        // Throwables that are not Exceptions skip the DNS check and are wrapped unchanged.
        Resource.error(e)
    }
}

/**
 * Any 2xx status decodes the body as nullable T. Other statuses become a generic error without the
 * status code. An exception thrown while decoding reaches the caller's catch.
 */
internal suspend inline fun <reified T> HttpResponse.toResponse(): Resource<T?> {
    return if (this.status.isSuccess())
        Resource.success(this.body<T?>(), this.requestTime.timestamp, this.responseTime.timestamp)
    else
        Resource.error(Throwable("Something went wrong"))
}


/**
 * Sets the configuration for automatic retries of failed HTTP requests in the [HttpRequestBuilder].
 *
 * This function configures the HttpRequestRetry plugin for the request, which retries a failed
 * HTTP request if the response status code is either 429 (Too Many Requests) or
 * falls within the range 500 to 599, inclusive of both.
 */
fun HttpRequestBuilder.retry(maxRetry:Int) {
    retry {
        maxRetries = maxRetry
        // For example, a 503 is retried up to maxRetry times, while a 404 returns at once. If the
        // last retry still fails, toResponse turns that response into an error.
        retryIf { _, response ->
            when (response.status.value) {
                429 -> true
                in 500..599 -> true
                else -> false
            }
        }
    }
}

/**
 * Configures the timeout settings for an HTTP request.
 *
 * This function sets the `requestTimeoutMillis`, `connectTimeoutMillis`, and
 * `socketTimeoutMillis` properties using the specified timeout duration in milliseconds.
 *
 * @param timeout The timeout duration in milliseconds to be applied to all
 *                timeout-related configuration parameters.
 */
fun HttpRequestBuilder.timeout(timeout: Long) {
    timeout {
        // One value sets all three limits, so the 30_000 default gives 30 seconds for the whole
        // request, for connecting and for each socket wait.
        requestTimeoutMillis = timeout
        connectTimeoutMillis = timeout
        socketTimeoutMillis = timeout
    }
}
