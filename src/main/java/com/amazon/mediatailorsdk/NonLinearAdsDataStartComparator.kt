/*
 * Orders NonLinearAdsData ascending by start; equal starts compare as 0.
 */
package com.amazon.mediatailorsdk

internal class NonLinearAdsDataStartComparator : Comparator<NonLinearAdsData> {
    override fun compare(a: NonLinearAdsData, b: NonLinearAdsData): Int =
        compareValues(a.start, b.start)
}
