/*
 * Holds a bot keyboard as a list of button rows and stores it with Serializer. serializeTo writes
 * the member, the one-time flag, columnCount, the row count and then each row. CREATOR reads them
 * back in that order into a new keyboard. EmptyBotKeyboard hands out one shared keyboard with no
 * rows.
 */
package com.vk.im.engine.models.conversations

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Member

/**
 * A bot keyboard: rows of buttons, the member who set it and whether it hides after one use.
 */
open class BotKeyboard(
    val member: Member,
    val isOneTime: Boolean,
    val columnCount: Int,
    val buttons: List<List<BotButton>>
) : Serializer.StreamParcelable {

    /**
     * Derived from the rows, while columnCount is stored as given and is not checked against them.
     */
    val rowCount: Int
        get() = buttons.size

    /**
     * Throws IndexOutOfBoundsException unless row is in 0 until rowCount.
     */
    fun getButtonRow(row: Int): List<BotButton> = buttons[row]

    override fun serializeTo(s: Serializer) {
        s.writeStreamParcelable(member)
        s.writeBoolean(isOneTime)
        s.writeInt(columnCount)
        s.writeInt(buttons.size)
        for (row in buttons) {
            s.writeStreamParcelableList(row)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = serializeTo(Serializer.of(dest))

    override fun equals(other: Any?): Boolean =
        other is BotKeyboard && member == other.member && isOneTime == other.isOneTime &&
            columnCount == other.columnCount && buttons == other.buttons

    override fun hashCode(): Int = ((member.hashCode() * 31 + isOneTime.hashCode()) * 31 + columnCount) * 31 + buttons.hashCode()

    override fun toString(): String = "BotKeyboard(member=$member, isOneTime=$isOneTime, buttons=$buttons)"

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<BotKeyboard> = object : Serializer.CreatorAdapter<BotKeyboard>() {
            override fun createFromSerializer(s: Serializer): BotKeyboard {
                val member = s.readStreamParcelable<Member>(Member::class.java.classLoader)!!
                val isOneTime = s.readBoolean()
                val columnCount = s.readInt()
                // The row count written before the rows tells how many lists to read; each is read
                // as an ArrayList of buttons, and a null row throws.
                val rows = s.readInt()
                val buttons = ArrayList<List<BotButton>>(rows)
                for (i in 0 until rows) {
                    buttons.add(s.readStreamParcelableArrayList(BotButton.CREATOR)!!)
                }
                return BotKeyboard(member, isOneTime, columnCount, buttons)
            }

            override fun newArray(size: Int): Array<BotKeyboard?> = arrayOfNulls(size)
        }
    }
}

/** The keyboard with no buttons, shown when a dialog has none. */
object EmptyBotKeyboard {
    /**
     * get returns this same instance on every call, with rowCount 0.
     */
    private val EMPTY = BotKeyboard(Member(), false, 0, emptyList())

    @JvmStatic
    fun get(): BotKeyboard = EMPTY
}
