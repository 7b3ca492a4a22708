/*
 * Keeps four running totals, where addToSuffix raises every slot from one index to the end.
 */
package com.vk.menu

internal class SuffixCounter {

    private val values = Array(4) { 0 }

    fun addToSuffix(from: Int, amount: Int) {
        for (id in from until values.size) {
            values[id] += amount
        }
    }

    fun subtractFromSuffix(from: Int) {
        // Example: addToSuffix(1, 2) gives [0,2,2,2]. Then subtractFromSuffix(1) computes 2 and
        // restores [0,0,0,0].
        val toSubtract = if (from == 0) values[from] else values[from] - values[from - 1]
        for (id in from until values.size) {
            values[id] -= toSubtract
        }
    }

    fun getValue(index: Int): Int {
        return values[index]
    }

}
