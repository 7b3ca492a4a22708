/*
 * Pairs a MaskSection with its list of masks and supports a deep copy and a Serializer round trip.
 * fromJson parses the section, turns each mask object into a Mask with its owner resolved from
 * users or groups, and then stores the parsed count on the section.
 */
package com.vk.dto.masks

import android.util.SparseArray

import com.vk.core.serialize.Serializer

import java.util.ArrayList

import org.json.JSONObject

import sova.x.UserProfile
import sova.api.Group

class MasksCatalogItem(val section: MaskSection, var masks: ArrayList<Mask>?) : Serializer.StreamParcelableAdapter() {

    override fun serializeTo(s: Serializer) {
        s.writeStreamParcelable(section)
        s.writeList(masks)
    }

    /**
     * Makes a deep copy in which the section and every mask are copied, and a null list becomes an
     * empty list.
     */
    fun copy(): MasksCatalogItem {
        return MasksCatalogItem(section.copy(), masks?.let {
            val list = ArrayList<Mask>(it.size)
            for (mask in it) {
                list.add(mask.copy())
            }
            list
        } ?: ArrayList<Mask>())
    }

    companion object {

        @JvmField
        val CREATOR: Serializer.Creator<MasksCatalogItem> = object : Serializer.CreatorAdapter<MasksCatalogItem>() {
            override fun createFromSerializer(s: Serializer): MasksCatalogItem? {
                // The section is read first because serializeTo writes it first, and !! throws if
                // the stream yields no section.
                val section = s.readStreamParcelable<MaskSection>(MaskSection::class.java.classLoader)!!
                return MasksCatalogItem(section, s.readArrayList<Mask>(Mask.CREATOR))
            }

            override fun newArray(size: Int): Array<MasksCatalogItem?> {
                return arrayOfNulls(size)
            }
        }

        fun fromJson(jsonObject: JSONObject, users: SparseArray<UserProfile>?, groups: SparseArray<Group>?): MasksCatalogItem {
            val sectionObject = jsonObject.optJSONObject("section")
            val section = MaskSection(
                sectionObject.optInt("id"),
                sectionObject.optString("icon"),
                sectionObject.optString("name"),
                sectionObject.optBoolean("has_new"),
                0
            )
            val jsonMasks = jsonObject.optJSONArray("masks")
            val masks: ArrayList<Mask>? = jsonMasks?.let { jsonMasks ->
                val newMasks = ArrayList<Mask>()
                for (j in 0 until jsonMasks.length()) {
                    val maskObject = jsonMasks.optJSONObject(j)
                    maskObject?.let {
                        // A positive owner_id is looked up in users and its negation in groups.
                        // For example, owner_id -15 reads users[-15] and groups[15], and missing
                        // entries give null.
                        val ownerId = maskObject.optInt("owner_id")
                        val maskCopy = Mask.fromJson(maskObject, users?.let { it[ownerId] }, groups?.let { it[-ownerId] })
                        newMasks.add(maskCopy)
                    }
                }
                newMasks
            }
            // Entries that are not objects are skipped, so the count can be lower than the JSON
            // array length. The count is 0 when "masks" is absent.
            section.setMasksCount(masks?.size ?: 0)
            return MasksCatalogItem(section, masks)
        }
    }
}
