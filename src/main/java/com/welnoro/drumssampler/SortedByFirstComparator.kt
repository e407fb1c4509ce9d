/*
 * Orders pairs by their Int first value; MainActivity uses it to sort peeked import entries for
 * the kit picker.
 */
package com.welnoro.drumssampler

class SortedByFirstComparator<T> : Comparator<Pair<Int, T>> {
    override fun compare(left: Pair<Int, T>, right: Pair<Int, T>): Int {
        return compareValues(left.first, right.first)
    }
}
