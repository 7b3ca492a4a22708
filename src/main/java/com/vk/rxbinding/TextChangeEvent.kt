/*
 * Describes a text change, but create() keeps only the new text and ignores the view, start,
 * before and count.
 */
package com.vk.rxbinding

import android.widget.TextView

abstract class TextChangeEvent {
    abstract val text: CharSequence

    companion object {

        fun create(view: TextView, charSequence: CharSequence, start: Int, before: Int, count: Int): TextChangeEvent {
            return object : TextChangeEvent() {
                override val text: CharSequence
                    get() = charSequence
            }
        }
    }
}
