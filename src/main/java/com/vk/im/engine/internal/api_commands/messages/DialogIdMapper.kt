/*
 * Extracts a DialogInfo's dialogId so SearchCommand can key conversations by it in a SparseArray.
 */
package com.vk.im.engine.internal.api_commands.messages

import com.vk.im.engine.models.dialogs.DialogInfo

internal object DialogIdMapper : Function1<DialogInfo, Int> {
    override fun invoke(dialog: DialogInfo): Int {
        return dialog.dialogId
    }
}
