package com.amazon.mediatailorsdk

/**
 * This class contains all the ads for a particular avail or ad break.
 *
 */
internal class AvailInfo (val digest: String, val ads: HashMap<String, AdInfo>) {
}
