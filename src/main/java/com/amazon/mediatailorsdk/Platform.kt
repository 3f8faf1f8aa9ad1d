package com.amazon.mediatailorsdk

/**
 * Gives shared code a platform name without depending on the platform itself.
 */
interface Platform {
    val name: String
}

/**
 * Each target must supply a matching actual implementation.
 */
expect fun getPlatform(): Platform
