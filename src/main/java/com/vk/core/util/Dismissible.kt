/*
 * Declares a single dismiss() operation for objects that can be closed.
 */
package com.vk.core.util

interface Dismissible {
    fun dismiss()
}
