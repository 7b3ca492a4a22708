package com.vk.menu

import io.reactivex.b.g

internal class BirthdaysConsumer(private val fragment: MenuFragment) : g<MutableList<MenuViewItem>> {

    /**
     * Adds without removing first, so section 3 is filled once per delivery.
     */
    override fun a(response: MutableList<MenuViewItem>) {
        fragment.adapter?.addSection(3, response)
    }
}
