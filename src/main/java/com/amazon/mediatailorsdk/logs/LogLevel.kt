package com.amazon.mediatailorsdk.logs

/**
 * Levels of the SDK logger; a level lets through its own messages and those of every lower value.
 */
enum class LogLevel(val level: Int) {
    ERROR(1),
    WARNING(2),
    INFO(3),
    DEBUG(4),
    VERBOSE(5)
}
