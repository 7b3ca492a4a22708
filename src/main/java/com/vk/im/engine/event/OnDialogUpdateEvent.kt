/*
 * Carries changed Dialog entities in an EntityIntMap along with the changer tag; toString prints
 * only the dialogs.
 */
package com.vk.im.engine.event

import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.dialogs.Dialog

class OnDialogUpdateEvent(changerTag: Any?,
        val dialogs: EntityIntMap<Dialog>) : EngineEvent(changerTag) {

    override fun toString(): String = "OnDialogUpdateEvent(dialogs=${dialogs})"
}
