/*
 * Text helpers that the rules use as cheap pre-checks before their regexes, plus the overlap test
 * that keeps rules from marking characters another span already covers.
 */
package com.vk.im.ui.formatters.linkparser

import android.text.Spannable

internal object LinkTextUtils {

    /**
     * Counts only ASCII '0'..'9', so other digit characters do not count toward the rules'
     * thresholds.
     */
    fun countDigits(chars: CharSequence): Int {
        if (chars.isEmpty()) return 0

        var counter = 0

        chars.forEach {
            if (it in '0'..'9') {
                counter++
            }
        }

        return counter
    }

    fun containsSubstring(sequence: CharSequence, substring: CharSequence): Boolean {
        if (sequence.isEmpty() || substring.isEmpty() || substring.length > sequence.length) return false

        val startChar = substring[0]
        val counter = sequence.length - substring.length

        var i = 0

        while (i <= counter) {
            // Skip ahead to the next occurrence of the first character
            if (sequence[i] != startChar) {
                while (++i <= counter && sequence[i] != startChar) {
                    Unit
                }
            }

            if (i <= counter) {
                // Compares the remaining characters from k = 1. For "ab[id1" and "[id", counter is
                // 3, i skips to 2, j runs 3..5 matching "id", and j == end returns true.
                var j = i + 1

                val end = j + substring.length - 1
                var k = 1

                while (j < end) {
                    if (sequence[j] != substring[k]) {
                        break
                    }

                    j++

                    k++
                }

                if (j == end) {
                    return true
                }
            }

            i++
        }

        return false
    }

    fun containsChar(chars: CharSequence, char: Char): Boolean {
        if (chars.isEmpty()) return false

        chars.forEach {
            if (char == it) return true
        }

        return false
    }

    // True if start or end (both inclusive) falls inside an existing span, or the range encloses one
    fun overlapsSpan(spannable: Spannable, start: Int, end: Int): Boolean {
        if (spannable.isEmpty()) return false

        spannable.getSpans(0, spannable.length, Any::class.java).forEach {
            val spanStart = spannable.getSpanStart(it)
            // Converts the exclusive span end to an inclusive one: a span over [5, 10) gives 5..9,
            // so a range 9..12 overlaps it but 10..12 does not. A zero-length span gets spanEnd
            // below spanStart and never counts.
            val spanEnd = spannable.getSpanEnd(it) - 1
            // Both endpoints are tested against each span, and the range is tested for enclosing it.
            if (spanStart <= start && spanEnd >= start ||
                spanStart <= end && spanEnd >= end ||
                start <= spanStart && spanEnd <= end && spanStart <= spanEnd) {
                return true
            }
        }

        return false
    }
}
