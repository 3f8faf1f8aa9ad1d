/*
 * Reads and writes NonLinearAdsData.startDate through a generic mutable property reference.
 */
package com.amazon.mediatailorsdk

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object NonLinearAdsDataStartDateRef : MutablePropertyReference1Impl(
    NonLinearAdsData::class.java, "startDate", "getStartDate()D", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as NonLinearAdsData).startDate
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as NonLinearAdsData).startDate = (value as Number).toDouble()
    }
}
