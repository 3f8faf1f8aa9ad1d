/*
 * Parses an ISO-8601 instant string into epoch seconds with millisecond fraction, or null.
 */
package com.amazon.mediatailorsdk.utils

import org.threeten.bp.Instant

internal fun isoDateTimeStringToEpochSeconds(str: String?): Double? {
    if (str.isNullOrBlank()) return null
    return try {
        Instant.parse(str).toEpochMilli() / 1000.0
    } catch (e: Exception) {
        // Unparseable input yields null instead of throwing.
        null
    }
}
