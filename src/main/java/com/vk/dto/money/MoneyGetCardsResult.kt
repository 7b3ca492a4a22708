/*
 * Pairs a list of cards with the id of the selected card and derives display labels from them. The
 * cards are written as a typed list followed by the selected id, and CREATOR reads them back in
 * that order.
 */
package com.vk.dto.money

import com.vk.core.serialize.Serializer

data class MoneyGetCardsResult(val cards: List<MoneyCard>, val selectedCard: String) : Serializer.StreamParcelableAdapter() {

    val selectedCardLabel: String?
        get() {
            // Matches selectedCard against each card's cardId and returns null when no card has
            // that id, which includes an empty list.
            val selected = cards.find { it.cardId == selectedCard }
            return selected?.let { selected.label }
        }

    val isCardsEmpty: Boolean
        get() = cards.isEmpty()

    val firstCardLabel: String?
        get() = if (cards.isEmpty()) null else cards[0].label

    override fun serializeTo(s: Serializer) {
        s.writeTypedList(cards)
        s.writeString(selectedCard)
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<MoneyGetCardsResult> = object : Serializer.Creator<MoneyGetCardsResult> {
            override fun createFromSerializer(s: Serializer): MoneyGetCardsResult {
                return MoneyGetCardsResult(s.readTypedList(MoneyCard.CREATOR)!!, s.readString()!!)
            }

            override fun newArray(size: Int): Array<MoneyGetCardsResult?> {
                return arrayOfNulls(size)
            }
        }
    }
}
