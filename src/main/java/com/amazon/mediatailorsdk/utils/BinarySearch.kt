package com.amazon.mediatailorsdk.utils

import java.util.ArrayList
import kotlin.math.ceil

/**
 * A basic binary search implementation.
 *
 * @param T class of the value to be compared against.
 * @param D class of the datum to be compared with the value to produce an Ordering.
 * @param target a value needed in the list. The return value indicates the list location of that value.
 * @param list an ArrayList over which to search for a value.
 * @param comparator a closure that compares the [target] T with each member of [list], and returns a Double
 * according to the following contract:
 *   Negative: T is "less than" D.
 *   Zero: T and D are "equal".
 *   Positive: T is "greater than" D.
 *   The precise semantics of "less than," "greater than," and "equal" are defined by the function and can be anything.
 * @param <T> class of the value to be compared against each element of array.
 * @param <D> class of the array elements against which value will be compared relative to the order in which they would appear in the array.
 * @return the element index of the value, or -1 if none.
 *
 */
fun <T, D> binarySearchExact(target: T, list: ArrayList<D>, comparator: (T, D) -> Double): Int {
    // The list must already be sorted in the order the comparator assumes; an unsorted list gives
    // an arbitrary result.
    val size = list.size
    var i = 0
    // An empty list makes j equal -1, so the loop never runs and -1 is returned.
    var j = size - 1

    while (i <= j) {
        // Rounds the midpoint up, so for i=2 and j=3 it probes index 3 rather than 2.
        val k = ceil(((i + j) / 2.0)).toInt()
        val ordering = comparator(target, list[k])

        when {
            // With duplicates, any matching index may be returned, not necessarily the first.
            ordering == 0.0 -> return k
            ordering > 0.0 -> i = k + 1
            else -> j = k - 1
        }
    }

    return -1
}

/**
 * A basic binary search implementation.
 *
 * @param T class of the value to be compared against.
 * @param D class of the datum to be compared with the value to produce an Ordering.
 * @param target a value needed in the list. The return value indicates the list location of that value.
 * @param list an ArrayList over which to search for a value.
 * @param comparator a closure that compares the [target] T with each member of [list], and returns a Double
 * according to the following contract:
 *   Negative: T is "less than" D.
 *   Zero: T and D are "equal".
 *   Positive: T is "greater than" D.
 *   The precise semantics of "less than," "greater than," and "equal" are defined by the function and can be anything.
 * @param <T> class of the value to be compared against each element of array.
 * @param <D> class of the array elements against which value will be compared relative to the order in which they would appear in the array.
 * @return either an exact index of the [target] or the index of the closest datum below the [target] in [list], or -1 when no datum in [list] precedes the [target].
 *
 */
fun <T, D> binarySearchExactOrRightBelow(target: T, list: ArrayList<D>, comparator: (T, D) -> Double): Int {
    val size = list.size

    if (size <= 0)
        return -1

    var i = 0
    var j = size - 1

    // Stops when i equals j; keeping i <= j here would loop forever, because i = k can leave the
    // range unchanged.
    while (i < j) {
        // Rounding up is required: with i=0 and j=1, k becomes 1, so setting i = k still narrows
        // the range.
        val k = ceil(((i + j) / 2.0)).toInt()
        val ordering = comparator(target, list[k])

        when {
            ordering == 0.0 -> return k
            // Keeps k as a candidate, since list[k] is below the target and may be the closest one
            // below it.
            ordering > 0.0 -> i = k
            else -> j = k - 1
        }
    }

    return when {
        // When i moved off 0, list[i] was already found below the target, so no further comparison
        // is needed.
        i > 0 -> i
        // If i is still 0, list[0] was never known to be below the target; it is checked here, and
        // -1 means every element is above it.
        comparator(target, list[i]) >= 0.0 -> i
        else -> -1
    }
}

/**
 * A basic binary search implementation.
 *
 * @param T class of the value to be compared against.
 * @param D class of the datum to be compared with the value to produce an Ordering.
 * @param target a value needed in the list. The return value indicates the list location of that value.
 * @param list an ArrayList over which to search for a value.
 * @param comparator a closure that compares the [target] T with each member of [list], and returns a Double
 * according to the following contract:
 *   Negative: T is "less than" D.
 *   Zero: T and D are "equal".
 *   Positive: T is "greater than" D.
 *   The precise semantics of "less than," "greater than," and "equal" are defined by the function and can be anything.
 *
 * @param <T> class of the value to be compared against each element of array.
 * @param <D> class of the array elements against which value will be compared relative to the order in which they would appear in the array.
 *
 * @return either an exact index of the [target] or the index of the closest datum above the [target] in [list], or -1 when no datum exists in [list].
 *
 */
fun <T, D> binarySearchExactOrRightAbove(target: T, list: ArrayList<D>, comparator: (T, D) -> Double): Int {
    val size = list.size

    if (size <= 0)
        return -1

    val i = binarySearchExactOrRightBelow(target, list, comparator)
    return when {
        // No element is at or below the target, so the first element is the closest one above it.
        i < 0 -> 0
        comparator(target, list[i]) == 0.0 -> i
        // The next element is the closest one above; -1 follows when the target is above the last
        // element.
        i + 1 < size -> i + 1
        else -> -1
    }
}
