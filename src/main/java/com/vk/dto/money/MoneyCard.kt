/*
 * Holds one payment card as three strings and passes it through the Serializer stream. serializeTo
 * writes id, number and type in that order, and CREATOR reads them back in the same order, so the
 * two must change together. Equality and hashing use all three fields.
 */
package com.vk.dto.money

import com.vk.core.serialize.Serializer

class MoneyCard : Serializer.StreamParcelableAdapter {
    val cardId: String
    private val cardNumber: String
    private val cardType: String
    /**
     * Joins type and number with a space and leaves cardId out, e.g. type "Visa" and number "1234"
     * give "Visa 1234".
     */
    val label: String
        get() = "$cardType $cardNumber"

    constructor(cardId: String, cardNumber: String, cardType: String) : super() {
        this.cardId = cardId
        this.cardNumber = cardNumber
        this.cardType = cardType
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MoneyCard) return false

        if (cardId != other.cardId) return false
        if (cardNumber != other.cardNumber) return false
        if (cardType != other.cardType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = cardId.hashCode()
        result = 31 * result + cardNumber.hashCode()
        result = 31 * result + cardType.hashCode()
        return result
    }

    override fun toString(): String {
        return "MoneyCard(id=$cardId, number=$cardNumber, type=$cardType)"
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<MoneyCard> = object : Serializer.Creator<MoneyCard> {
            override fun createFromSerializer(s: Serializer): MoneyCard {
                // Each readString result is forced non-null with !!, so a stream holding a null
                // string here throws instead of building a card.
                return MoneyCard(s.readString()!!, s.readString()!!, s.readString()!!)
            }

            override fun newArray(size: Int): Array<MoneyCard?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun serializeTo(s: Serializer) {
        s.writeString(cardId)
        s.writeString(cardNumber)
        s.writeString(cardType)
    }
}
