/*
 * Holds one forwarded message: ids, sender, text, caption, attachments, time and its own nested
 * forwards, so a forward chain forms a tree of FwdMsg objects. It is written through Serializer,
 * either directly by serializeTo or from a Parcel by writeToParcel. CREATOR rebuilds it through
 * the private Serializer constructor, which must read fields in exactly the order serializeTo
 * writes them. The MessageAttachments queries are overridden only to forward to the interface's
 * default implementations.
 */
package com.vk.im.engine.models.messages

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.HasSender
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.attaches.Attach

class FwdMsg : Serializer.StreamParcelable, HasSender, MessageAttachments {

    override var localId: Int = 0

    var vkId: Long = 0
    override var from: Member = Member()
    override var text: String = ""
    private var caption: String = ""
    private var attachList: MutableList<Attach> = mutableListOf()
    /**
     * Список пересланных сообщений.
     */
    private var fwdList: MutableList<FwdMsg> = mutableListOf()
    var time: Long = 0

    constructor() : super()

    /**
     * Copies scalars and strings, rebuilds the sender with the Member copy constructor, and makes
     * new ArrayLists for attachments and forwards. The list elements are still shared with msg, so
     * a nested FwdMsg or Attach changed through one object is seen through the other.
     */
    constructor(msg: FwdMsg) : this() {
        localId = msg.localId
        vkId = msg.vkId
        from = Member(msg.from)
        time = msg.time
        text = msg.text
        caption = msg.caption
        attachList = ArrayList(msg.attachList)
        fwdList = ArrayList(msg.fwdList)
    }

    /**
     * Reads in the order serializeTo writes: localId, vkId, from, time, text, caption,
     * attachments, forwards. localId travels as a long and is narrowed back with toInt. Each !!
     * throws NullPointerException if the stream yields null there.
     */
    private constructor(s: Serializer) : this() {
        localId = s.readLong().toInt()
        vkId = s.readLong()
        from = s.readStreamParcelable<Member>(Member::class.java.classLoader)!!
        time = s.readLong()
        text = s.readString()!!
        caption = s.readString()!!
        attachList = s.readStreamParcelableArrayList<Attach>(Attach::class.java.classLoader)!!
        fwdList = s.readStreamParcelableArrayList<FwdMsg>(FwdMsg::class.java.classLoader)!!
    }

    override val attaches: MutableList<Attach>
        get() = attachList
    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show
     * through attaches.
     */
    fun setAttaches(attaches: MutableList<Attach>) {
        attachList = attaches
    }
    override val forwards: List<FwdMsg>
        get() = fwdList
    /**
     * Like setAttaches, this stores the given list itself.
     */
    fun setFwdMessages(fwdMessages: MutableList<FwdMsg>) {
        fwdList = fwdMessages
    }

    /**
     * Any change to this order needs the same change in the Serializer constructor, or every later
     * read is misaligned. Forwards are written as a list of FwdMsg, so nested chains are written
     * recursively.
     */
    override fun serializeTo(s: Serializer) {
        s.writeLong(localId.toLong())
        s.writeLong(vkId)
        s.writeStreamParcelable(from)
        s.writeLong(time)
        s.writeString(text)
        s.writeString(caption)
        s.writeStreamParcelableList(attachList)
        s.writeStreamParcelableList(fwdList)
    }

    fun getCaption(): String = caption


    fun setCaption(caption: String) {
        this.caption = caption
    }



    /**
     * These overrides only call the MessageAttachments defaults and add no behavior.
     */
    override fun getAllAttaches(deep: Boolean): Collection<Attach> = super.getAllAttaches(deep)

    override fun <T : Attach> getAttachesOf(klass: Class<T>, deep: Boolean): List<T> = super.getAttachesOf(klass, deep)

    override fun collectAllAttaches(deep: Boolean, result: MutableList<Attach>) = super.collectAllAttaches(deep, result)

    override fun hasAttachClass(klass: Class<out Attach>, deep: Boolean): Boolean = super.hasAttachClass(klass, deep)

    override fun hasAttachOfType(type: Int, deep: Boolean): Boolean {
        return super.hasAttachOfType(type, deep)
    }

    override fun updateAttach(attach: Attach) {
        super.updateAttach(attach)
    }

    override fun <T : Attach> collectAttaches(klass: Class<T>, deep: Boolean, result: MutableList<T>) {
        super.collectAttaches(klass, deep, result)
    }

    override fun hasUniformAttaches(deep: Boolean): Boolean {
        return super.hasUniformAttaches(deep)
    }

    override fun getAttachByType(type: Int): Attach? {
        return super.getAttachByType(type)
    }

    override fun hasGiftAttach(deep: Boolean): Boolean {
        return super.hasGiftAttach(deep)
    }


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcels get the same layout as serializeTo; flags are ignored.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        serializeTo(Serializer.wrap(dest))
    }

    /**
     * Both lists are compared element by element in order, so forwards with the same items in
     * another order are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FwdMsg) return false

        if (localId != other.localId) return false
        if (vkId != other.vkId) return false
        if (from != other.from) return false
        if (text != other.text) return false
        if (caption != other.caption) return false
        if (attachList != other.attachList) return false
        if (fwdList != other.fwdList) return false
        if (time != other.time) return false

        return true
    }

    /**
     * Folds the same fields that equals compares. For example, localId 2 and vkId 5 give 2, then
     * 31*2+5 = 67 before the remaining fields are added.
     */
    override fun hashCode(): Int {
        var result = localId.hashCode()
        result = 31 * result + vkId.hashCode()
        result = 31 * result + from.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + caption.hashCode()
        result = 31 * result + attachList.hashCode()
        result = 31 * result + fwdList.hashCode()
        result = 31 * result + time.hashCode()
        return result
    }

    override fun toString(): String {
        return "FwdMsg(" +
                "localId=$localId, " +
                "vkId=$vkId, " +
                "from=$from, " +
                "attachList=$attachList, " +
                "fwdList=$fwdList, " +
                "time=$time" +
                ")"
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<FwdMsg> = object : Serializer.Creator<FwdMsg> {
            override fun createFromSerializer(s: Serializer): FwdMsg {
                return FwdMsg(s)
            }

            override fun newArray(size: Int): Array<FwdMsg?> {
                return arrayOfNulls(size)
            }
        }
    }
}
