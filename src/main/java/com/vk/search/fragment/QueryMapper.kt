/*
 * Turns a TextChangeEvent into its current text; input of any other type fails the cast.
 */
package com.vk.search.fragment

import com.vk.rxbinding.TextChangeEvent

import io.reactivex.functions.Function

internal object QueryMapper : Function<Any, String> {
    override fun apply(e: Any): String {
        return (e as TextChangeEvent).text.toString()
    }
}
