/*
 * Wraps an int bit mask that changes only through setFlag and toggleFlag, and passes it through
 * the Serializer stream as a single int. The mask itself serves as the equality key and the hash.
 */
package com.vk.dto.newsfeed

import com.vk.core.serialize.Serializer

class Flags : Serializer.StreamParcelableAdapter {
    var flagValue: Int = 0
        private set

    constructor(): super()

    constructor(fullValue: Int) {
        flagValue = fullValue
    }

    /**
     * For a flag with several bits, this is true when any one of them is set, e.g. flag 0b110 on
     * value 0b010 gives 0b010, which is true.
     */
    fun hasFlag(flag: Int) = (flag and flagValue) > 0
    fun setFlag(flag: Int, isSet: Boolean) {
        flagValue = if (isSet) {
            flagValue or flag
        } else {
            // Clears only the flag's bits and keeps the rest, e.g. value 0b111 with flag 0b010
            // becomes 0b101.
            flagValue and flag.inv()
        }
    }

    // Toggles the given flag
    fun toggleFlag(flag: Int) {
        setFlag(flag, !hasFlag(flag))
    }

    override fun serializeTo(s: Serializer) {
        s.writeInt(flagValue)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Flags) return false

        if (flagValue != other.flagValue) return false

        return true
    }

    override fun hashCode(): Int {
        return flagValue
    }

    override fun toString(): String {
        return "Flags(value=$flagValue)"
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<Flags> {
            override fun createFromSerializer(s: Serializer): Flags {
                return Flags(s.readInt())
            }

            override fun newArray(size: Int): Array<Flags?> {
                return arrayOfNulls(size)
            }
        }
    }
}
