package com.amazon.mediatailorsdk

/**
 * Data class containing timing information for a currently playing ad
 *
 * @property toAdEnd Seconds remaining before ad ends
 * @property toAvailEnd Seconds remaining before ad break ends
 * @property toSkipThreshold Seconds remaining before ad can be skipped (if skippable)
 */
public class AdCountdown(
    public val toAdEnd: Double,
    public val toAvailEnd: Double?,
    public val toSkipThreshold: Double?,
)
