/*
 * Holds the manifest and tracking URLs read from the session init response; missing fields stay
 * null.
 */
package com.amazon.mediatailorsdk.network.session.model

import kotlinx.serialization.Serializable

/**
 * JSON response returned after initializing session
 */
@Serializable
class SessionInitResponse {
    var manifestUrl: String? = null
    var trackingUrl: String? = null
}
