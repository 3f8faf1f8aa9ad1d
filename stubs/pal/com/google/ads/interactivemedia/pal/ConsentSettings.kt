/*
 * Stand-in for Google PAL's ConsentSettings, which is not served here: the consent flags that a
 * NonceLoader is made with.
 */
package com.google.ads.interactivemedia.pal

class ConsentSettings private constructor(val allowStorage: Boolean, val directedForChildOrUnknownAge: Boolean) {
    class Builder internal constructor() {
        private var allowStorage = false
        private var directedForChildOrUnknownAge = false

        fun allowStorage(value: Boolean) = apply { allowStorage = value }
        fun directedForChildOrUnknownAge(value: Boolean) = apply { directedForChildOrUnknownAge = value }
        fun build() = ConsentSettings(allowStorage, directedForChildOrUnknownAge)
    }

    companion object {
        fun builder() = Builder()
    }
}
