/*
 * Defines the shared shape of a money request, with ownership and transfer checks. It also defines
 * the Amount value type, which writes and reads its three fields through Serializer in a fixed
 * order.
 */
package com.vk.im.engine.models.content

import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Member

interface MoneyRequest : Serializer.StreamParcelable {
    val id: Int
    val ownerId: Int
    val toId: Int
    val isProcessed: Boolean
    val isFinished: Boolean
    val initUrl: String
    val amount: Amount

    fun isOwner(member: Member) = ownerId == member.id

    /**
     * Only a member other than the owner can transfer, and only while isProcessed is false.
     */
    fun canTransfer(uid: Int, member: Member): Boolean = !isOwner(member) && !isProcessed

    data class Amount(
        val value: Long = 0,
        val text: String = "",
        val currency: String = ""
    ) : Serializer.StreamParcelableAdapter() {
        override fun serializeTo(s: Serializer) {
            s.writeLong(value)
            s.writeString(text)
            s.writeString(currency)
        }

        /**
         * Reads the fields in the order serializeTo writes them; a null text or currency fails the
         * !! check.
         */
        private constructor(s: Serializer) : this(
            value = s.readLong(),
            text = s.readString()!!,
            currency = s.readString()!!
        )

        companion object {
            @JvmField
            val CREATOR = object : Serializer.Creator<Amount> {
                override fun createFromSerializer(s: Serializer) = Amount(s)
                override fun newArray(size: Int) = arrayOfNulls<Amount>(size)
            }
        }
    }
}
