/*
 * Converts ISO 8601 text to seconds: a time of day is pinned to the epoch date in UTC, and a
 * duration's hours, minutes and seconds are summed, with null, blank or unparseable input giving
 * null.
 */
package com.amazon.mediatailorsdk.utils

internal fun isoTimeStringToSeconds(timeString: String?): Double? {
    if (timeString == null)
        return null
    val isoStringWithDay = "1970-01-01T${timeString}Z"
    return isoDateTimeStringToEpochSeconds(isoStringWithDay)
}

// Captures the hours, minutes and seconds of the time part of an ISO 8601 duration
private val shortISO8601IntervalRegex = "P.*T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?".toRegex()
internal fun iso8601IntervalToSeconds(stringValue: String?): Double? {
    val groups = stringValue?.takeIf { it.isNotBlank() }
        ?.let { shortISO8601IntervalRegex.find(it)?.groupValues }
        ?: return null
    // A missing group comes back as an empty string and counts as zero, so PT1H2.5S gives 3600 + 0
    // + 2.5 = 3602.5.
    val (hours, minutes, seconds) = groups.drop(1)
    return try {
        (if (hours.isEmpty()) 0.0 else 3600 * hours.toDouble()) +
                (if (minutes.isEmpty()) 0.0 else 60 * minutes.toDouble()) +
                (if (seconds.isEmpty()) 0.0 else seconds.toDouble())
    } catch (e: NumberFormatException) {
        // This is reached when the seconds group holds more than one dot, such as 1.2.3.
        null
    }
}
