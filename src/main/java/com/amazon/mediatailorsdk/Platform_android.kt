package com.amazon.mediatailorsdk

/**
 * A new AndroidPlatform is built on every call.
 */
actual fun getPlatform(): Platform = AndroidPlatform()
