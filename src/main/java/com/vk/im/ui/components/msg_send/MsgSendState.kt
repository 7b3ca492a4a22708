/*
 * Serializable send state for one dialog: a Dialog carrying the given id, plus a stack of the
 * current draft, share and edit messages. serializeTo writes dialog, draft, share and edit in that
 * order. The private stream constructor reads them back in the same order, replacing the defaults
 * set up by this(0).
 */
package com.vk.im.ui.components.msg_send

import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.dialogs.Dialog

class MsgSendState(dialogId: Int) : Serializer.StreamParcelableAdapter() {

    private data class MsgsStack(var draft: MsgDraft? = MsgDraft(),
                                 var share: MsgShare? = null,
                                 var edit: MsgEdit? = null)

    private var stack: MsgsStack = MsgsStack()
    private var dialog: Dialog = Dialog().also { it.dialogId = dialogId }

    /**
     * Starts from this(0) and then overwrites each field. The draft is read with !!, so the stream
     * must contain one, while share and edit may be null.
     */
    private constructor(s: Serializer) : this(0) {
        dialog = s.readStreamParcelable<Serializer.StreamParcelable>(Dialog::class.java.classLoader)!! as Dialog
        stack.draft = s.readStreamParcelable<Serializer.StreamParcelable>(MsgDraft::class.java.classLoader)!! as MsgDraft
        stack.share = s.readStreamParcelable<Serializer.StreamParcelable>(MsgShare::class.java.classLoader) as MsgShare?
        stack.edit = s.readStreamParcelable<Serializer.StreamParcelable>(MsgEdit::class.java.classLoader) as MsgEdit?
    }

    override fun serializeTo(s: Serializer) {
        s.writeStreamParcelable(dialog)
        s.writeStreamParcelable(stack.draft)
        s.writeStreamParcelable(stack.share)
        s.writeStreamParcelable(stack.edit)
    }

    companion object {
        @JvmField val CREATOR = object : Serializer.Creator<MsgSendState> {
            override fun createFromSerializer(s: Serializer): MsgSendState {
                return MsgSendState(s)
            }

            override fun newArray(size: Int): Array<MsgSendState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
