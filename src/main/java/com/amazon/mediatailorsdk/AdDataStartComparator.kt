/*
 * Orders AdData ascending by start, so 3.0 sorts before 10.0.
 */
package com.amazon.mediatailorsdk

internal class AdDataStartComparator : Comparator<AdData> {
    override fun compare(a: AdData, b: AdData): Int = compareValues(a.start, b.start)
}
