/*
 * Models a message a member wrote. It adds text, caption, attachment and forward lists, payload
 * and referrer strings on top of the base Msg fields. The lists are private and replaced wholesale
 * by setAttaches, setFwdMessages, copyFrom and readExtra, each of which builds a fresh ArrayList.
 * Through MessageAttachments, attaches exposes the live attachment list and forwards exposes the
 * forward list as read-only. The constructor from PinnedMsg and PinnedMsg's own constructor from
 * this class move the same eight fields in opposite directions. writeExtra and readExtra keep one
 * fixed field order after the base Msg fields.
 */
package com.vk.im.engine.models.messages

import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.attaches.Attach

/**
 * A message a member wrote: text, attachments, forwarded messages and, for messages sent from a
 * bot keyboard or a link, the payload and the referrer.
 */
class MsgFromUser : Msg, MessageAttachments {

    override var text: String = ""
    var caption: String = ""
    private var attachList: MutableList<Attach> = ArrayList()
    private var fwdList: MutableList<FwdMsg> = ArrayList()
    var payload: String = ""
    var ref: String = ""
    var refSource: String = ""

    /**
     * Returns the live list itself, so callers that change it change this message.
     */
    override val attaches: MutableList<Attach>
        get() = attachList

    override val forwards: List<FwdMsg>
        get() = fwdList

    constructor() : super()

    constructor(msg: MsgFromUser) : super() {
        copyFrom(msg)
    }

    /** The pinned message as a message of its dialog's history (the pinned bar shows it). */
    constructor(pinned: PinnedMsg) : super() {
        // Only the fields a PinnedMsg holds come across. The caption, payload, ref and refSource
        // keep their empty defaults, and other base Msg fields keep their defaults too.
        localId = pinned.localId
        vkId = pinned.vkId
        cnvMsgId = pinned.cnvMsgId
        from = pinned.from
        time = pinned.time
        text = pinned.text
        // Fresh lists, so later edits to this message's lists leave the PinnedMsg's lists
        // untouched.
        attachList = ArrayList(pinned.attaches)
        fwdList = ArrayList(pinned.forwards)
    }

    private constructor(s: Serializer) : super() {
        readFromSerializer(s)
    }

    fun setAttaches(attaches: List<Attach>) {
        attachList = ArrayList(attaches)
    }

    fun setFwdMessages(fwdMessages: List<FwdMsg>) {
        fwdList = ArrayList(fwdMessages)
    }

    override fun copy(): Msg = MsgFromUser(this)

    override fun copyFrom(t: Msg) {
        super.copyFrom(t)
        // When t is some other Msg type, only the base fields are taken and this message's own
        // fields keep their values.
        if (t is MsgFromUser) {
            text = t.text
            caption = t.caption
            attachList = ArrayList(t.attachList)
            fwdList = ArrayList(t.fwdList)
            payload = t.payload
            ref = t.ref
            refSource = t.refSource
        }
    }

    /**
     * Seven values follow the base fields in this order. readExtra must read them in exactly the
     * same sequence.
     */
    override fun writeExtra(s: Serializer) {
        super.writeExtra(s)
        s.writeString(text)
        s.writeString(caption)
        s.writeStreamParcelableList(attachList)
        s.writeStreamParcelableList(fwdList)
        s.writeString(payload)
        s.writeString(ref)
        s.writeString(refSource)
    }

    override fun readExtra(s: Serializer) {
        super.readExtra(s)
        text = s.readString()!!
        caption = s.readString()!!
        // A null list read from the stream fails at !! instead of leaving the message without a
        // list.
        attachList = s.readStreamParcelableArrayList<Attach>(Attach::class.java.classLoader)!!
        fwdList = s.readStreamParcelableArrayList<FwdMsg>(FwdMsg::class.java.classLoader)!!
        payload = s.readString()!!
        ref = s.readString()!!
        refSource = s.readString()!!
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MsgFromUser) return false
        if (!super.equals(other)) return false
        return text == other.text && caption == other.caption && attachList == other.attachList &&
            fwdList == other.fwdList && payload == other.payload && ref == other.ref && refSource == other.refSource
    }

    /**
     * payload, ref and refSource are left out of the hash. Messages equal by equals still get
     * equal hashes because every field hashed here is also compared there.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + caption.hashCode()
        result = 31 * result + attachList.hashCode()
        result = 31 * result + fwdList.hashCode()
        return result
    }

    override fun toString(): String = "MsgFromUser(text='$text', attaches=$attachList, forwards=$fwdList) ${super.toString()}"

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<MsgFromUser> = object : Serializer.Creator<MsgFromUser> {
            override fun createFromSerializer(s: Serializer): MsgFromUser = MsgFromUser(s)
            override fun newArray(size: Int): Array<MsgFromUser?> = arrayOfNulls(size)
        }
    }
}
