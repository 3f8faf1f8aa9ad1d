/*
 * Declares a contract through which a platform exposes its name as a read-only string.
 */
package com.amazon.mediatailorsdk

interface Platform {
    val name: String
}
