/*
 * Appends the loaded birthday rows as adapter section 3 without clearing it first.
 */
package com.vk.menu

import io.reactivex.functions.Consumer

internal class BirthdaysConsumer(private val fragment: MenuFragment) : Consumer<MutableList<MenuViewItem>> {

    override fun accept(response: MutableList<MenuViewItem>) {
        fragment.adapter?.addSection(3, response)
    }
}
