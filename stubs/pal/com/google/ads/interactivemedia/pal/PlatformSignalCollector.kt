/*
 * Stand-in for Google PAL's PlatformSignalCollector, which is not served here: the type that
 * PalNonceRequestParams can hold; nothing in the library calls it.
 */
package com.google.ads.interactivemedia.pal

class PlatformSignalCollector
