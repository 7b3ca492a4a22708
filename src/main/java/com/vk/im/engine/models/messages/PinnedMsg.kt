/*
 * Holds a standalone copy of a chat's pinned message: its ids, sender, time, text, attachments and
 * forwards. It converts to and from MsgFromUser field by field, and every constructor takes fresh
 * lists. It serializes itself in a fixed order through serializeTo, and CREATOR reads it back
 * through the private Serializer constructor. writeToParcel routes Android's Parcel path through
 * the same serializeTo. withIds gives a pin its own local ids, separate from the message it came
 * from.
 */
package com.vk.im.engine.models.messages

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.attaches.Attach

/**
 * The message pinned in a chat, kept with the dialog: a copy of its sender, time, text,
 * attachments and forwarded messages.
 */
class PinnedMsg : Serializer.StreamParcelable, MessageAttachments {

    override var localId: Int = 0
    var vkId: Int = 0
    var cnvMsgId: Int = 0
    override var from: Member = Member()
    var time: Long = 0
    override var text: String = ""
    private var attachList: MutableList<Attach> = ArrayList()
    private var fwdList: MutableList<FwdMsg> = ArrayList()

    override val attaches: MutableList<Attach>
        get() = attachList

    override val forwards: List<FwdMsg>
        get() = fwdList

    /**
     * Returns the same Member as from.
     */
    val sender: Member
        get() = from

    /**
     * True when there is at least one attachment; an empty list gives false.
     */
    val hasAttachList: Boolean
        get() = attachList.isNotEmpty()

    val hasForwardList: Boolean
        get() = fwdList.isNotEmpty()

    constructor()

    /**
     * Copies the eight fields the constructor MsgFromUser(PinnedMsg) copies back, so converting
     * there and back keeps them. The caption, payload and referrers are dropped.
     */
    constructor(msg: MsgFromUser) {
        localId = msg.localId
        vkId = msg.vkId
        cnvMsgId = msg.cnvMsgId
        from = msg.from
        time = msg.time
        text = msg.text
        attachList = ArrayList(msg.attaches)
        fwdList = ArrayList(msg.forwards)
    }

    constructor(pinned: PinnedMsg) {
        localId = pinned.localId
        vkId = pinned.vkId
        cnvMsgId = pinned.cnvMsgId
        from = pinned.from
        time = pinned.time
        text = pinned.text
        attachList = ArrayList(pinned.attachList)
        fwdList = ArrayList(pinned.fwdList)
    }

    /**
     * The reads must mirror serializeTo exactly: three ints, the Member, the long time, the text,
     * then the two lists. A null Member, text or list fails at !!.
     */
    private constructor(s: Serializer) {
        localId = s.readInt()
        vkId = s.readInt()
        cnvMsgId = s.readInt()
        from = s.readStreamParcelable<Member>(Member::class.java.classLoader)!!
        time = s.readLong()
        text = s.readString()!!
        attachList = s.readStreamParcelableArrayList<Attach>(Attach::class.java.classLoader)!!
        fwdList = s.readStreamParcelableArrayList<FwdMsg>(FwdMsg::class.java.classLoader)!!
    }

    fun setAttaches(attaches: List<Attach>) {
        attachList = ArrayList(attaches)
    }

    fun setForwards(forwards: List<FwdMsg>) {
        fwdList = ArrayList(forwards)
    }

    /**
     * A copy whose message and attachments take new local ids from [nextId], so that it is stored
     * apart from the message it copies.
     */
    fun withIds(nextId: () -> Int): PinnedMsg = PinnedMsg(this).also { copy ->
        copy.localId = nextId()
        // Each attach is replaced by what Serializer.copy returns before its localId is set. The
        // list built by PinnedMsg(this) alone would still hold the source's Attach objects.
        copy.attachList = copy.attachList.mapTo(ArrayList()) { Serializer.copy(it) }
        for (attach in copy.attachList) {
            // Ids are handed out as the message first, then the attachments in list order. For
            // example, if nextId yields 10, 11, 12 for a pin with two attachments, the message
            // gets 10 and the attachments get 11 and 12. Forwards keep their ids.
            attach.localId = nextId()
        }
    }

    /**
     * Fixes the stream layout; any field added here must be read at the same place in the
     * Serializer constructor.
     */
    override fun serializeTo(s: Serializer) {
        s.writeInt(localId)
        s.writeInt(vkId)
        s.writeInt(cnvMsgId)
        s.writeStreamParcelable(from)
        s.writeLong(time)
        s.writeString(text)
        s.writeStreamParcelableList(attachList)
        s.writeStreamParcelableList(fwdList)
    }

    override fun describeContents(): Int = 0

    /**
     * Wraps the Parcel in a Serializer, so the Parcelable path and the Serializer path write
     * identical data.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = serializeTo(Serializer.of(dest))

    override fun equals(other: Any?): Boolean =
        other is PinnedMsg && localId == other.localId && vkId == other.vkId && cnvMsgId == other.cnvMsgId &&
            from == other.from && time == other.time && text == other.text &&
            attachList == other.attachList && fwdList == other.fwdList

    /**
     * Mixes only localId, vkId, time and text, all of which equals also compares. Equal pins hash
     * alike.
     */
    override fun hashCode(): Int = ((localId * 31 + vkId) * 31 + time.hashCode()) * 31 + text.hashCode()

    override fun toString(): String = "PinnedMsg(vkId=$vkId, from=$from, text='$text')"

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<PinnedMsg> = object : Serializer.CreatorAdapter<PinnedMsg>() {
            override fun createFromSerializer(s: Serializer): PinnedMsg = PinnedMsg(s)
            override fun newArray(size: Int): Array<PinnedMsg?> = arrayOfNulls(size)
        }
    }
}
