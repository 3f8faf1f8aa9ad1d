/*
 * Pairs each reporting mode with its lowercase string form.
 */
package com.amazon.mediatailorsdk

/**
 * Defines the session reporting mode
 */
enum class SessionReportingMode(internal val modeString: String) {
    SERVER("server"),

    CLIENT("client")
}
