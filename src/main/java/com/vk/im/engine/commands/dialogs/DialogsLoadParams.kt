package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.models.Source
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.IntCollection

/**
 * Which dialogs GetDialogCmd loads and from where; [payload] is the changer tag of the events the
 * load causes.
 */
data class DialogsLoadParams @JvmOverloads constructor(
    val dialogIds: IntCollection,
    val source: Source = Source.CACHE,
    val awaitNetwork: Boolean = false,
    val payload: Any? = null
) {
    @JvmOverloads
    constructor(dialogId: Int, source: Source = Source.CACHE, awaitNetwork: Boolean = false, payload: Any? = null) :
        this(IntArrayList.of(dialogId), source, awaitNetwork, payload)
}
