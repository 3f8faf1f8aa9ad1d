/*
 * Reads and writes AdData.startDate through a generic mutable property reference.
 */
package com.amazon.mediatailorsdk

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object AdDataStartDateRef : MutablePropertyReference1Impl(
    AdData::class.java, "startDate", "getStartDate()D", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as AdData).startDate
    }

    /**
     * Any Number is accepted and converted to Double; any other value throws ClassCastException.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as AdData).startDate = (value as Number).toDouble()
    }
}
