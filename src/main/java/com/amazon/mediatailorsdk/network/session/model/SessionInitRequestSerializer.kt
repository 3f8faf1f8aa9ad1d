/*
 * Converts a session init request to and from one flat JSON object: root fields at top level,
 * player parameters nested under a "playerParams" object only when any exist.
 */
package com.amazon.mediatailorsdk.network.session.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Class to override the serialize/deserializing Logic to parse the request
 */

object SessionInitRequestSerializer : KSerializer<SessionInitRequest> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("SessionInitRequest") {}

    override fun serialize(encoder: Encoder, value: SessionInitRequest) {
        // Works on a copy of the root map, so the request's own map is left unchanged.
        val json = value.rootParams.toMutableMap()
        // Player parameters are nested under their own key, only when present
        if (value.playerParams.isNotEmpty()) {
            // This replaces any root field with the same key; e.g. root {"a":1} with player
            // {"k":"v"} gives {"a":1,"playerParams":{"k":"v"}}.
            json["playerParams"] = JsonObject(
                value.playerParams.mapValues { JsonPrimitive(it.value) }
            )
        }

        (encoder as JsonEncoder).encodeJsonElement(JsonObject(json))
    }

    override fun deserialize(decoder: Decoder): SessionInitRequest {
        val root = hashMapOf<String, JsonElement>()
        val playerParams = hashMapOf<String, String>()
        // Both casts hold only with the kotlinx Json format and a JSON object body; anything else
        // throws.
        val json = (decoder as JsonDecoder).decodeJsonElement() as JsonObject
        json.forEach { (key, value) ->
            when {
                // A "playerParams" value that is not an object stays in the root map.
                key == "playerParams" && value is JsonObject -> value.forEach { (k, v) ->
                    playerParams[k] = if (v is JsonPrimitive) v.content else v.toString()
                }
                else -> root[key] = value
            }
        }
        return SessionInitRequest(root, playerParams)
    }
}
