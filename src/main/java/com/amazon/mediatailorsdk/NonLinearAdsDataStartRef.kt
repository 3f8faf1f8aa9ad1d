/*
 * Read-only property reference returning NonLinearAdsData.start; any other receiver type throws
 * ClassCastException.
 */
package com.amazon.mediatailorsdk

import kotlin.jvm.internal.PropertyReference1Impl

internal object NonLinearAdsDataStartRef : PropertyReference1Impl(
    NonLinearAdsData::class.java, "start", "getStart()D", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as NonLinearAdsData).start
    }
}
