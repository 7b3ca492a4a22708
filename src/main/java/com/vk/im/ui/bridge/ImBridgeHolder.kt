/*
 * A process-wide holder for the ImBridge. Reading bridge before it is assigned makes lateinit
 * throw.
 */
package com.vk.im.ui.bridge

object ImBridgeHolder {
    @JvmStatic
    lateinit var bridge: ImBridge
}
