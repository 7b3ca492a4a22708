/*
 * Defines the state shared by every chat message type: ids, dialog, time, sender, direction and
 * visibility flags, sync state, a Peer weight used for ordering, and a phase id. Subclasses append
 * their own fields through the writeExtra and readExtra hooks, which serializeTo and
 * readFromSerializer call after the base fields, so base and extra data share one stream.
 * Subclasses build copies with copyFrom and must implement copy. Messages sort by weight alone,
 * while equals compares every base field.
 */
package com.vk.im.engine.models.messages

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.HasLocalId
import com.vk.im.engine.models.HasSender
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Peer

abstract class Msg : Serializer.StreamParcelable, MessageUtils, HasSender, HasLocalId, Comparable<Msg> {

    override var localId: Int = 0

    var vkId: Int = 0

    var dialogId: Int = 0

    var cnvMsgId: Int = 0

    var randomId: Int = 0

    var time: Long = 0

    override var from: Member = Member()

    var isIncoming: Boolean = false

    var isImportant: Boolean = false

    var isHidden: Boolean = false

    var isEdited: Boolean = false

    var syncState: MsgSyncState = MsgSyncState.NONE

    /**
     * вес, по которому сравниваются сообщения
     */
    var weight: Peer = Peer.empty()

    var phaseId: Int = 0

    val isOutgoing: Boolean
        get() = !isIncoming

    /**
     * vkId drives these predicates: 0 means not synced and a positive value means synced. A
     * negative value such as -5 makes both isNotSynced and isSynced false while hasVkId is true.
     */
    val isNotSynced: Boolean
        get() = vkId == 0

    val isSynced: Boolean
        get() = vkId > 0

    val isSyncInProgress: Boolean
        get() = syncState == MsgSyncState.IN_PROGRESS

    val hasVkId: Boolean
        get() = vkId != 0

    /**
     * ERROR and REJECTED both count as failure; NONE and IN_PROGRESS count as neither failed nor
     * done.
     */
    val isSyncFailed: Boolean
        get() = syncState == MsgSyncState.ERROR || syncState == MsgSyncState.REJECTED

    val isSyncDone: Boolean
        get() = syncState == MsgSyncState.DONE


    override fun isFrom(user: Member): Boolean {
        return super.isFrom(user)
    }
    /**
     * Only weight is compared, so two messages with equal weight compare as 0 even when equals
     * reports them as different.
     */
    override fun compareTo(other: Msg): Int {
        return weight.compareTo(other.weight)
    }

    override val msgType: Int
        get() = super.msgType

    /**
     * id is the local id, not vkId.
     */
    override val id: Int
        get() = localId

    fun isNotFrom(member: Member): Boolean {
        return !isFrom(member)
    }

    override fun isAction(): Boolean {
        return super.isAction()
    }

    abstract fun copy(): Msg

    /**
     * def constructor
     */
    constructor() : super()

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Msg) return false

        if (localId != other.localId) return false
        if (vkId != other.vkId) return false
        if (dialogId != other.dialogId) return false
        if (cnvMsgId != other.cnvMsgId) return false
        if (randomId != other.randomId) return false
        if (time != other.time) return false
        if (from != other.from) return false
        if (isIncoming != other.isIncoming) return false
        if (isImportant != other.isImportant) return false
        if (isHidden != other.isHidden) return false
        if (isEdited != other.isEdited) return false
        if (syncState != other.syncState) return false
        if (weight != other.weight) return false
        if (phaseId != other.phaseId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = localId.hashCode()
        result = 31 * result + vkId.hashCode()
        result = 31 * result + dialogId.hashCode()
        result = 31 * result + cnvMsgId.hashCode()
        result = 31 * result + randomId.hashCode()
        result = 31 * result + time.hashCode()
        result = 31 * result + from.hashCode()
        result = 31 * result + isIncoming.hashCode()
        result = 31 * result + isImportant.hashCode()
        result = 31 * result + isHidden.hashCode()
        result = 31 * result + isEdited.hashCode()
        result = 31 * result + syncState.hashCode()
        result = 31 * result + weight.hashCode()
        result = 31 * result + phaseId.hashCode()
        return result
    }

    override fun toString(): String {
        return "Msg(" +
                "localId=$localId, " +
                "weight=${weight.toLong()}, " +
                "vkId=$vkId, " +
                "cnvMsgId=$cnvMsgId, " +
                "syncState=$syncState, " +
                "weight=$weight, " +
                "time=$time, " +
                "phaseId=$phaseId, " +
                "dialogId=$dialogId, " +
                "randomId=$randomId, " +
                "from=$from, " +
                "isIncoming=$isIncoming, " +
                "isImportant=$isImportant, " +
                "isHidden=$isHidden, " +
                "isEdited=$isEdited" +
                ")"
    }

    /**
     * Base fields go first in a fixed order, then writeExtra appends the subclass fields;
     * readFromSerializer must read the same sequence. syncState is stored by its id and weight as
     * a long.
     */
    override fun serializeTo(s: Serializer) {
        with(s) {
            writeInt(localId)
            writeInt(vkId)
            writeInt(dialogId)
            writeInt(cnvMsgId)
            writeInt(randomId)
            writeLong(time)
            writeStreamParcelable(from)
            writeBoolean(isIncoming)
            writeBoolean(isImportant)
            writeBoolean(isHidden)
            writeBoolean(isEdited)
            writeInt(syncState.id)
            writeLong(weight.toLong())
            writeInt(phaseId)

            writeExtra(this)
        }
    }
    /**
     * The default writes nothing, so a subclass without extra fields keeps the base layout.
     */
    open fun writeExtra(s: Serializer) {}

    /**
     * Assigns field by field; from and weight end up as the same object references as in t.
     * Subclass fields are not touched, so each subclass copies its own after calling this.
     */
    protected open fun copyFrom(t: Msg) {
        localId = t.localId
        vkId = t.vkId
        dialogId = t.dialogId
        cnvMsgId = t.cnvMsgId
        randomId = t.randomId
        time = t.time
        from = t.from
        isIncoming = t.isIncoming
        isImportant = t.isImportant
        isHidden = t.isHidden
        isEdited = t.isEdited
        syncState = t.syncState
        weight = t.weight
        phaseId = t.phaseId
    }

    /**
     * Mirrors serializeTo read for read, then passes the same Serializer to readExtra so a
     * subclass continues right after phaseId. A null sender in the stream throws through !!, and
     * weight is rebuilt from its long form with Peer(long).
     */
    fun readFromSerializer(s: Serializer) {
        with(s) {
            localId = readInt()
            vkId = readInt()
            dialogId = readInt()
            cnvMsgId = readInt()
            randomId = readInt()
            time = readLong()
            from = readStreamParcelable<Member>(Member::class.java.classLoader)!!
            isIncoming = readBoolean()
            isImportant = readBoolean()
            isHidden = readBoolean()
            isEdited = readBoolean()
            syncState = MsgSyncState.fromInt(readInt())
            weight = Peer(readLong())
            phaseId = readInt()

            readExtra(this)
        }
    }

    /**
     * The default reads nothing; an override must read exactly what its writeExtra wrote.
     */
    open fun readExtra(s: Serializer) {}

    /**
     * Parcels use the same layout as serializeTo through the wrapped Serializer.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        serializeTo(Serializer.wrap(dest))
    }

    companion object

}
