/*
 * Holds a single private StringBuilder and exposes no members.
 */
package com.vk.im.ui.formatters

internal class ScratchBuilder {
    private val builder = StringBuilder()
}
