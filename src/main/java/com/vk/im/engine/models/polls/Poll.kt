/*
 * Immutable poll model that carries the question, answers, an optional background, the vote count,
 * and the current user's selection and permissions. It moves between processes through the shared
 * Serializer. serializeTo writes the fields in a fixed sequence, and the private constructor,
 * reached through CREATOR, reads them back in that same sequence, so the two must be changed
 * together. writeToParcel adapts an Android Parcel to the same path, and equals and hashCode cover
 * all fifteen fields.
 */
package com.vk.im.engine.models.polls

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.IntCollection
import com.vk.im.engine.utils.collection.emptyIntCollection

class Poll(
    val id: Int = 0,
    val ownerId: Int = 0,
    val createDate: Long = 0,
    val endDate: Long = 0,
    val isClosed: Boolean = false,
    val question: String = "",
    val answers: List<PollAnswer> = emptyList(),
    val background: PollBg? = null,
    val isAnonymous: Boolean = false,
    val isMultiple: Boolean = false,
    val votes: Int = 0,
    val selectedAnswers: IntCollection = emptyIntCollection(),
    val canEdit: Boolean = false,
    val canVote: Boolean = false,
    val isBoard: Boolean = false
) : Serializer.StreamParcelable {

    /**
     * Fields are read in exactly the order serializeTo writes them, and any mismatch would shift
     * every later value. The !! on question, answers and the selection array throws if the stream
     * holds null there.
     */
    private constructor(serializer: Serializer) : this(
        serializer.readInt(),
        serializer.readInt(),
        serializer.readLong(),
        serializer.readLong(),
        serializer.readBoolean(),
        serializer.readString()!!,
        serializer.readArrayList(PollAnswer::class.java.classLoader)!!,
        serializer.readStreamParcelable(PollBg::class.java.classLoader),
        serializer.readBoolean(),
        serializer.readBoolean(),
        serializer.readInt(),
        IntArrayList.fromArray(serializer.createIntArray()!!),
        serializer.readBoolean(),
        serializer.readBoolean(),
        serializer.readBoolean()
    )

    override fun serializeTo(serializer: Serializer) {
        with(serializer) {
            writeInt(id)
            writeInt(ownerId)
            writeLong(createDate)
            writeLong(endDate)
            writeBoolean(isClosed)
            writeString(question)
            writeList(answers)
            // background is nullable and is read back without !!, so a poll with no background
            // stays null after a round trip.
            writeStreamParcelable(background)
            writeBoolean(isAnonymous)
            writeBoolean(isMultiple)
            writeInt(votes)
            writeIntArray(selectedAnswers.toArray())
            writeBoolean(canEdit)
            writeBoolean(canVote)
            writeBoolean(isBoard)
        }
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Wraps the Parcel in a Serializer, so parcel and stream share one field layout.
        serializeTo(Serializer.fromParcel(parcel))
    }

    /**
     * Value equality over every field, where answers and selectedAnswers rely on their own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Poll) return false

        if (id != other.id) return false
        if (ownerId != other.ownerId) return false
        if (createDate != other.createDate) return false
        if (endDate != other.endDate) return false
        if (isClosed != other.isClosed) return false
        if (question != other.question) return false
        if (answers != other.answers) return false
        if (background != other.background) return false
        if (isAnonymous != other.isAnonymous) return false
        if (isMultiple != other.isMultiple) return false
        if (votes != other.votes) return false
        if (selectedAnswers != other.selectedAnswers) return false
        if (canEdit != other.canEdit) return false
        if (canVote != other.canVote) return false
        return isBoard == other.isBoard
    }

    /**
     * Combines the same fields as equals using the multiply-by-31 scheme, with booleans as 1 or 0
     * and a null background as 0; integer overflow simply wraps.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + ownerId
        result = 31 * result + createDate.hashCode()
        result = 31 * result + endDate.hashCode()
        result = 31 * result + (if (isClosed) 1 else 0)
        result = 31 * result + question.hashCode()
        result = 31 * result + answers.hashCode()
        result = 31 * result + (background?.hashCode() ?: 0)
        result = 31 * result + (if (isAnonymous) 1 else 0)
        result = 31 * result + (if (isMultiple) 1 else 0)
        result = 31 * result + votes
        result = 31 * result + selectedAnswers.hashCode()
        result = 31 * result + (if (canEdit) 1 else 0)
        result = 31 * result + (if (canVote) 1 else 0)
        result = 31 * result + (if (isBoard) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "Poll(id=$id, ownerId=$ownerId, createDate=$createDate, endDate=$endDate, isClosed=$isClosed" +
                ", question=$question, answers=$answers, background=$background, isAnonymous=$isAnonymous" +
                ", isMultiple=$isMultiple, votes=$votes, selectedAnswers=$selectedAnswers, canEdit=$canEdit" +
                ", canVote=$canVote, isBoard=$isBoard)"
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.CreatorAdapter<Poll>() {
            override fun createFromSerializer(serializer: Serializer): Poll {
                return Poll(serializer)
            }

            override fun newArray(size: Int): Array<Poll?> {
                return arrayOfNulls(size)
            }
        }
    }
}
