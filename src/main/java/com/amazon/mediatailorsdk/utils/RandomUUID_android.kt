package com.amazon.mediatailorsdk.utils

import java.util.UUID

/**
 * Returns a random UUID string.
 */
fun randomUUID(): String {
    // Version 4 UUID in the standard 36-character hyphenated form.
    return UUID.randomUUID().toString()
}
