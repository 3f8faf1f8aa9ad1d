/*
 * Models a session init request body: free-form top-level JSON fields plus string player
 * parameters, encoded by a custom serializer.
 */
package com.amazon.mediatailorsdk.network.session.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * JSON request sent when initializing a session
 */
@Serializable(
    with = SessionInitRequestSerializer::class
)
class SessionInitRequest(
    val rootParams: HashMap<String, JsonElement>,
    val playerParams: HashMap<String, String>
)
