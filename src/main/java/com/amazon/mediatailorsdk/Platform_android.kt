/*
 * Supplies the Platform implementation; each call constructs a new AndroidPlatform instance.
 */
package com.amazon.mediatailorsdk

fun getPlatform(): Platform = AndroidPlatform()
