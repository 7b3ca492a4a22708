/*
 * Holds one newsfeed block of recommended friend profiles, with a paging cursor in nextFrom and a
 * nested TrackData record, and moves it through Serializer as a stream parcelable. serializeTo
 * writes the fields in a fixed order, and CREATOR reads them back in exactly that order, so the
 * two must change together. Equality and hashing use only the block position and the date, so two
 * blocks that match on those values compare equal whatever profiles they carry. The entry reports
 * type 13 to the feed.
 */
package com.vk.dto.newsfeed.entries

import com.vk.core.serialize.Serializer
import sova.x.UserProfile

/**
 * Пачка рекомендаций друзей
 */
class FriendsRecommendations : NewsEntry {
    val accountImportBlockPosition: Int
    private val date: Long
    var nextFrom: String?
        private set
    val profiles: ArrayList<UserProfile>
    val trackData: TrackData

    /**
     * When the caller supplies no trackData, it defaults to a new TrackData with zero position,
     * zero time and a null referer.
     */
    constructor(
        accountImportBlockPosition: Int,
        date: Long,
        nextFrom: String?,
        profiles: ArrayList<UserProfile>,
        trackData: TrackData = TrackData()
    ) : super() {
        this.accountImportBlockPosition = accountImportBlockPosition
        this.date = date
        this.nextFrom = nextFrom
        this.profiles = profiles
        this.trackData = trackData
    }

    /**
     * Writes int, long, string, list, then parcelable; CREATOR reads int, long, string, array
     * list, then parcelable, so reordering either side corrupts every field after the change.
     */
    override fun serializeTo(s: Serializer) {
        s.writeInt(accountImportBlockPosition)
        s.writeLong(date)
        s.writeString(nextFrom)
        s.writeList(profiles)
        s.writeParcelable(trackData)
    }

    override val type: Int
        get() = 13

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is FriendsRecommendations -> {
                date == other.date && accountImportBlockPosition == other.accountImportBlockPosition
            }
            else -> false
        }
    }

    /**
     * Mixes in only the two fields that equals compares, so equal entries always get equal hashes;
     * for position 2 and date 0 the result is 31 * (31 * 17 + 2) + 0 = 16399.
     */
    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + accountImportBlockPosition
        result = 31 * result + date.hashCode()
        return result
    }

    override fun toString(): String {
        return "FriendsRecommendations(" +
                "accountImportBlockPosition=$accountImportBlockPosition, " +
                "date=$date, " +
                "nextFrom=$nextFrom, " +
                "profiles=$profiles, " +
                "trackData=$trackData)"
    }

    /**
     * Holds tracking values for the block and is serialized as two ints followed by a string;
     * unlike the outer class, its equality compares all three fields.
     */
    class TrackData : Serializer.StreamParcelableAdapter {
        var listPosition: Int
        var time: Int
        var referer: String?

        constructor(listPosition: Int, time: Int, referer: String?) {
            this.listPosition = listPosition
            this.time = time
            this.referer = referer
        }

        constructor() : this(0, 0, null)

        override fun serializeTo(s: Serializer) {
            s.writeInt(listPosition)
            s.writeInt(time)
            s.writeString(referer)
        }

        override fun equals(other: Any?): Boolean {
            return when {
                this === other -> true
                other is TrackData -> {
                    listPosition == other.listPosition && time == other.time && referer == other.referer
                }
                else -> false
            }
        }

        /**
         * A null referer adds 0, because Kotlin's hashCode on a nullable value returns 0 for null.
         */
        override fun hashCode(): Int {
            var result = listPosition
            result = 31 * result + time
            result = 31 * result + referer.hashCode()
            return result
        }

        override fun toString(): String {
            return "TrackData(listPosition=$listPosition, time=$time, referer=$referer)"
        }

        companion object {
            @JvmField
            val CREATOR = object : Serializer.Creator<TrackData> {
                override fun createFromSerializer(s: Serializer): TrackData =
                    TrackData(s.readInt(), s.readInt(), s.readString())
                override fun newArray(size: Int): Array<TrackData?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<FriendsRecommendations> {
            // The non-null assertions throw NullPointerException if the profile list or the track
            // data reads back as null.
            override fun createFromSerializer(s: Serializer): FriendsRecommendations {
                return FriendsRecommendations(
                    accountImportBlockPosition = s.readInt(),
                    date = s.readLong(),
                    nextFrom = s.readString(),
                    profiles = s.readArrayList(UserProfile.CREATOR)!!,
                    trackData = s.readParcelable<TrackData>(TrackData::class.java.classLoader)!!
                )
            }
            override fun newArray(size: Int): Array<FriendsRecommendations?> = arrayOfNulls(size)
        }
    }
}
