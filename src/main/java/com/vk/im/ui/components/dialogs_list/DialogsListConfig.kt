/*
 * Groups the context, engine, bridge and selection mode that the dialogs list needs into one set
 * of read-only properties.
 */
package com.vk.im.ui.components.dialogs_list

import android.content.Context
import com.vk.im.engine.ImEngine
import com.vk.im.ui.bridge.ImBridge

class DialogsListConfig(
        val context: Context,
        val imEngine: ImEngine,
        val imCache: ImBridge,
        val selectionMode: SelectionMode
) {
    /**
     * Only imEngine and selectionMode appear in the text; context and imCache are left out.
     */
    override fun toString(): String {
        return "DialogsListConfig{, imEngine=" + imEngine + ", mSelectionMode=" + selectionMode + "}"
    }
}
