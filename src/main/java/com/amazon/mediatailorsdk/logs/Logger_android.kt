/*
 * Exposes the Android logger; every read returns the same AndroidLogger singleton.
 */
package com.amazon.mediatailorsdk.logs

val logger: Logger
    get() = AndroidLogger
