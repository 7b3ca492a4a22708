/*
 * DecimalFormat subclass that ignores its own pattern and writes numbers through Density helpers:
 * values above Integer.MAX_VALUE go to formatCount and the rest to formatNumber.
 */
package com.vk.stats

import java.text.DecimalFormat
import java.text.FieldPosition
import sova.x.Density

class LabelsFormat : DecimalFormat() {

    override fun format(value: Double, buffer: StringBuffer?, ignored: FieldPosition?): StringBuffer? {
        // toLong truncates toward zero, so 2.9 is written as 2.
        return format(value.toLong(), buffer, ignored)
    }

    override fun format(value: Long, buffer: StringBuffer?, ignored: FieldPosition?): StringBuffer? {
        val output: CharSequence
        if (value > Integer.MAX_VALUE) {
            output = Density.formatCount(value)
        } else {
            output = Density.formatNumber(value.toInt())
        }

        buffer?.append(output)
        return buffer
    }
}
