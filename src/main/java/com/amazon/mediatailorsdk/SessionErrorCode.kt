/*
 * Assigns each session error code a fixed integer, from 0 through 4.
 */
package com.amazon.mediatailorsdk

/// Values of all possible session error codes
enum class SessionErrorCode(val value: Int) {
    INVALID_CONFIG(0),
    INVALID_INIT_RESPONSE(1),
    FAILED_INIT_RESPONSE(2),
    INIT_DISRUPTED(3),
    INIT_ERROR(4),
}
