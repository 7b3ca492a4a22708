/*
 * Personal money request payload that round-trips through the stream serializer: a private
 * constructor reads the seven fields in the exact order serializeTo writes them, and CREATOR
 * exposes that constructor to the serializer.
 */
package com.vk.im.engine.models.content

import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Member

class MoneyRequestPersonal(
    override val id: Int = 0,
    override val ownerId: Int = 0,
    override val toId: Int = 0,
    override val isProcessed: Boolean = false,

    override val initUrl: String = "",
    override val amount: MoneyRequest.Amount = MoneyRequest.Amount(),

    private val transferId: Int = 0

) : Serializer.StreamParcelableAdapter(), MoneyRequest {

    /**
     * Not part of serialization, equals or hashCode, so two requests compare equal whatever this
     * flag holds.
     */
    override var isFinished: Boolean = false
        private set

    // Processing state as it was when this request was created
    private val wasProcessedOnCreate: Boolean = isProcessed

    /**
     * Explicitly routes to the MoneyRequest interface default rather than any inherited adapter
     * implementation.
     */
    override fun isOwner(member: Member): Boolean {
        return super<MoneyRequest>.isOwner(member)
    }

    override fun canTransfer(value: Int, member: Member): Boolean {
        return super<MoneyRequest>.canTransfer(value, member)
    }

    /**
     * Read order must match serializeTo field by field; a null string or amount in the stream
     * fails with NullPointerException here.
     */
    private constructor(serializer: Serializer) : this(
        serializer.readInt(),
        serializer.readInt(),
        serializer.readInt(),
        serializer.readBoolean(),
        serializer.readString()!!,
        serializer.readStreamParcelable<MoneyRequest.Amount>(MoneyRequest.Amount::class.java.classLoader)!!,
        serializer.readInt()
    )

    /**
     * Changing this order or adding a field requires the same change in the serializer
     * constructor, or older streams decode wrongly.
     */
    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(id)
        serializer.writeInt(ownerId)
        serializer.writeInt(toId)
        serializer.writeBoolean(isProcessed)
        serializer.writeString(initUrl)
        serializer.writeStreamParcelable(amount)
        serializer.writeInt(transferId)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is MoneyRequestPersonal -> false
            else -> (id == other.id && ownerId == other.ownerId && toId == other.toId
                    && isProcessed == other.isProcessed && initUrl == other.initUrl && amount == other.amount
                    && transferId == other.transferId)
        }
    }

    /**
     * Folds the seven compared fields with multiplier 31 in declaration order, with isProcessed
     * counted as 1 or 0, so it agrees with equals.
     */
    override fun hashCode(): Int {
        return (31 * (31 * (31 * (31 * (31 * (31 * id + ownerId) + toId) + (if (isProcessed) 1 else 0))
                + initUrl.hashCode()) + amount.hashCode()) + transferId)
    }

    override fun toString(): String {
        return "MoneyRequestPersonal(id=$id, ownerId=$ownerId, toId=$toId, isProcessed=$isProcessed, " +
                "initUrl=$initUrl, amount=$amount, transferId=$transferId)"
    }

    companion object {
        @JvmField val CREATOR = object : Serializer.CreatorAdapter<MoneyRequestPersonal>() {
            override fun createFromSerializer(serializer: Serializer) = MoneyRequestPersonal(serializer)
            override fun newArray(size: Int) = arrayOfNulls<MoneyRequestPersonal>(size)
        }
    }
}
