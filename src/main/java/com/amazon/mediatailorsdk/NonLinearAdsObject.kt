/*
 * Immutable holder that wraps a single NonLinearAdsData value.
 */
package com.amazon.mediatailorsdk

class NonLinearAdsObject(
    val adData: NonLinearAdsData
)
