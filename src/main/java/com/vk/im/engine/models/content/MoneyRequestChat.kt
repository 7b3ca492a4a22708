/*
 * Chat-wide money request that adds transferred, total and held amounts, a count and a member list
 * on top of the MoneyRequest fields. isFinished and hasTransferred are derived from the amounts
 * and are not stored. serializeTo writes every field in declaration order, and the private
 * Serializer constructor, reached through CREATOR, reads them back in that same order, so any new
 * field must be added to both at the same position.
 */
package com.vk.im.engine.models.content

import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.content.MoneyRequest.Amount

data class MoneyRequestChat(
    override val id: Int = 0,
    override val ownerId: Int = 0,
    override val toId: Int = 0,
    override val isProcessed: Boolean = false,
    override val initUrl: String = "",
    override val amount: Amount = Amount(),
    val transferredAmount: Amount = Amount(),
    val totalAmount: Amount = Amount(),
    val heldAmount: Amount = Amount(),
    val count: Int = 0,
    val active: List<Member> = emptyList(),
    val hasTransfersFromMySelf: Boolean
) : Serializer.StreamParcelableAdapter(), MoneyRequest {

    /**
     * The request is finished when totalAmount's value is exactly 0. For example, a value of 0
     * counts as finished and a value of 100 does not, so the default Amount() counts as finished.
     */
    override val isFinished: Boolean
        get() = totalAmount.value == 0L

    /**
     * True for any positive transferred value; a value of zero or below means nothing was
     * transferred.
     */
    val hasTransferred: Boolean
        get() = transferredAmount.value > 0L

    override fun serializeTo(s: Serializer) {
        s.writeInt(id)
        s.writeInt(ownerId)
        s.writeInt(toId)
        s.writeBoolean(isProcessed)
        s.writeString(initUrl)
        s.writeParcelable(amount)
        s.writeParcelable(transferredAmount)
        s.writeParcelable(totalAmount)
        s.writeParcelable(heldAmount)
        s.writeInt(count)
        // Members are written as a stream-parcelable list and read back with readParcelableList in
        // the constructor.
        s.writeStreamParcelableList(active)
        s.writeBoolean(hasTransfersFromMySelf)
    }

    private constructor(s: Serializer) : this(
        id = s.readInt(),
        ownerId = s.readInt(),
        toId = s.readInt(),
        isProcessed = s.readBoolean(),
        initUrl = s.readString()!!,
        amount = s.readParcelable<Amount>(Amount::class.java.classLoader)!!,
        transferredAmount = s.readParcelable<Amount>(Amount::class.java.classLoader)!!,
        totalAmount = s.readParcelable<Amount>(Amount::class.java.classLoader)!!,
        heldAmount = s.readParcelable<Amount>(Amount::class.java.classLoader)!!,
        count = s.readInt(),
        active = s.readParcelableList<Member>(Member::class.java.classLoader)!!,
        hasTransfersFromMySelf = s.readBoolean()
    )

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<MoneyRequestChat> {
            override fun createFromSerializer(s: Serializer) = MoneyRequestChat(s)
            override fun newArray(size: Int) = arrayOfNulls<MoneyRequestChat>(size)
        }
    }
}
