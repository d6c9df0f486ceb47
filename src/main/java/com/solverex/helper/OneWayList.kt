/*
 * Returns the items of a sequence one by one, in order.
 */
package com.solverex.helper

class OneWayList<T>(private val data: Sequence<T>) {
    private var currentIndex = 0

    fun next() = data.elementAt(currentIndex++)
}
