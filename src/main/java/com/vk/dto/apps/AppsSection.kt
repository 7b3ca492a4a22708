/*
 * Holds one titled section of applications together with the total count the section reports, and
 * carries it through the app's stream Serializer. serializeTo writes the id, items, title and
 * count in that order, and CREATOR reads them back in the same order, so the two must change
 * together. hasMore compares the loaded items with that count.
 */
package com.vk.dto.apps

import com.vk.core.serialize.Serializer
import sova.x.data.ApiApplication

class AppsSection(
		val sectionId: String,
		val items: List<ApiApplication>,
		val title: String,
		private val count: Int
) : Serializer.StreamParcelableAdapter() {

	/**
	 * True while fewer items are held than count. For example, 10 items with a count of 25 gives
	 * true; a count equal to or below items.size gives false.
	 */
	fun hasMore(): Boolean {
		return items.size < count
	}

	companion object {

		@JvmField
		val CREATOR: Serializer.Creator<AppsSection> = object : Serializer.CreatorAdapter<AppsSection>() {
			// Reads in the order serializeTo writes. Each !! throws if a string or the list comes
			// back null.
			override fun createFromSerializer(serializer: Serializer): AppsSection {
				return AppsSection(
						serializer.readString()!!,
						serializer.readTypedList(ApiApplication.CREATOR)!!,
						serializer.readString()!!,
						serializer.readInt()
				)
			}

			override fun newArray(i: Int): Array<AppsSection?> {
				return arrayOfNulls(i)
			}
		}
	}

	override fun serializeTo(serializer: Serializer) {
		serializer.writeString(sectionId)
		serializer.writeTypedList(items)
		serializer.writeString(title)
		serializer.writeInt(count)
	}


	override fun toString(): String {
		return "AppsSection(id=$sectionId, items=$items, title=$title, count=$count)"
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false

		other as AppsSection

		if (sectionId != other.sectionId) return false
		if (title != other.title) return false
		if (items != other.items) return false
		if (count != other.count) return false

		return true
	}

	override fun hashCode(): Int {
		var result = sectionId.hashCode()
		result = 31 * result + items.hashCode()
		result = 31 * result + title.hashCode()
		result = 31 * result + count
		return result
	}
}
