/*
 * A mutable pair of a label and a count, whose string form is the label alone.
 */
package com.vk.dto.common

class LabelHolder {
    var label: String = ""
    var count: Int = 0

    override fun toString(): String {
        return label
    }
}
