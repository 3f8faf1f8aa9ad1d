/*
 * Read-only property reference returning AdData.start; any other receiver type throws
 * ClassCastException.
 */
package com.amazon.mediatailorsdk

import kotlin.jvm.internal.PropertyReference1Impl

internal object AdDataStartRef : PropertyReference1Impl(
    AdData::class.java, "start", "getStart()D", 0
) {
    override fun get(receiver: Any?): Any? {
        return (receiver as AdData).start
    }
}
