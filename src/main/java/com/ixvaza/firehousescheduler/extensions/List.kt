package com.ixvaza.firehousescheduler.extensions

/**
 * Search the list for the first element for which the block is TRUE
 * Requires the list be sorted
 */
fun List<Any?>.indexOfFirstElementMatching(block: (Any?) -> Boolean): Int {
    if (isEmpty()) return -1

    // In a sorted list the matches form a tail, so if the last element fails, nothing matches.
    if (!block(last())) return -1

    var upper_bound: Int = size - 1
    var lower_bound: Int = 0

    while (lower_bound <= upper_bound) {
        val index: Int = lower_bound + ((upper_bound - lower_bound) / 2)
        if (block(this[index])) {
            upper_bound = index - 1
        } else {
            lower_bound = index + 1
        }
    }

    // upper_bound stops one below the first match. For [1, 3, 5, 7] with it >= 4 this returns 2.
    return upper_bound + 1
}

/**
 * Search the list for the last element for which the block is TRUE
 * Requires the list be sorted
 */
fun List<Any?>.indexOfLastElementMatching(block: (Any?) -> Boolean): Int {
    if (isEmpty()) return -1

    // The matches form a head here, so if the first element fails, nothing matches.
    if (!block(first())) return -1

    var upper_bound: Int = size - 1
    var lower_bound: Int = 0

    while (lower_bound <= upper_bound) {
        val index: Int = lower_bound + ((upper_bound - lower_bound) / 2)
        if (block(this[index])) {
            lower_bound = index + 1
        } else {
            upper_bound = index - 1
        }
    }

    // lower_bound stops one past the last match.
    return lower_bound - 1
}

/**
 * Split the original list into multiple sub-lists of size [size].
 * The returned list is not independent of the list it is derived from
 */
fun <T> List<T>.chunk(size: Int): List<List<T>> {
    val lists: MutableList<List<T>> = mutableListOf()
    var i = 0
    while (i < this.size) {
        // The last chunk takes the remainder. For 5 elements and size 2 the chunks have sizes 2, 2
        // and 1.
        lists += subList(i, if (i + size < this.size) i + size else this.size)
        i += size
    }
    return lists
}
