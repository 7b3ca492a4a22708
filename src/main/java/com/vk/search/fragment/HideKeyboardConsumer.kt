/*
 * Hides the given search view's keyboard for every event, ignoring the event's value.
 */
package com.vk.search.fragment

import com.vk.core.view.ModernSearchView

import io.reactivex.functions.Consumer

internal class HideKeyboardConsumer(private val view: ModernSearchView) : Consumer<Any> {
    override fun accept(e: Any) {
        view.hideKeyboard()
    }
}
