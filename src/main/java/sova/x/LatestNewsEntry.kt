/*
 * Holds one news item that can be written to and rebuilt from a Serializer stream, or built from a
 * JSON object. serializeTo and CREATOR must keep the same field order: image, postId, title, date,
 * ownerId, source, referring, index. A mismatch shifts every later read. fromJson takes referring
 * and index from the caller, not from the JSON.
 */
package sova.x

import com.vk.core.serialize.Serializer
import com.vk.dto.common.Image

import org.json.JSONException
import org.json.JSONObject

class LatestNewsEntry(
    val image: Image?,
    val postId: Int,
    val title: String?,
    val date: Int,
    val ownerId: Int,
    val source: String?,
    var referring: String?,
    var index: Int
) : Serializer.StreamParcelableAdapter() {

    /**
     * Joins the owner and post ids; for example, ownerId -5 and postId 12 give "-5_12".
     */
    val uniqueId: String
        get() = "${ownerId}_${postId}"

    override fun serializeTo(s: Serializer) {
        s.writeStreamParcelable(image)
        s.writeInt(postId)
        s.writeString(title)
        s.writeInt(date)
        s.writeInt(ownerId)
        s.writeString(source)
        s.writeString(referring)
        s.writeInt(index)
    }

    companion object {

        @JvmField
        val CREATOR: Serializer.Creator<LatestNewsEntry> = object : Serializer.CreatorAdapter<LatestNewsEntry>() {
            override fun createFromSerializer(s: Serializer): LatestNewsEntry {
                // Image's class loader lets the nested parcelable be recreated, and the result may
                // be null, like the nullable image written in serializeTo.
                val image: Image? = s.readStreamParcelable(Image::class.java.classLoader) as Image?
                val postId = s.readInt()
                val title = s.readString()
                val date = s.readInt()
                val ownerId = s.readInt()
                val source = s.readString()
                val referring = s.readString()
                val index = s.readInt()
                return LatestNewsEntry(image, postId, title, date, ownerId, source, referring, index)
            }

            override fun newArray(size: Int): Array<LatestNewsEntry?> {
                return arrayOfNulls(size)
            }

        }

        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(jo: JSONObject, referring: String?, index: Int) : LatestNewsEntry {
            val images = jo.optJSONArray("images")
            val src = jo.optJSONObject("source")
            // Missing int keys yield 0, while image and source stay null only when the "images"
            // array or the "source" object is absent.
            return LatestNewsEntry(images?.let { Image(it) },
                jo.optInt("post_id"),
                jo.optString("title"),
                jo.optInt("date"),
                jo.optInt("owner_id"),
                src?.optString("title"),
                referring, index)
        }
    }

}
