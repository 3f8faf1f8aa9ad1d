package com.amazon.mediatailorsdk.utils

import java.net.URL

/**
 * Returns an absolute String URL based on the string base
 */
fun absoluteUrl(url: String, base: String?): String? {
    // A null or blank base means url must already be absolute; otherwise URL throws
    // MalformedURLException.
    val resolvedUrl = if (base.isNullOrBlank()) {
        URL(url)
    } else {
        URL(URL(base), url)
    }
    return resolvedUrl.toString()
}
