/*
 * Holds a widget's branding title and image, built from JSON or written to and read back from a
 * Serializer stream. serializeTo writes the title and then the image, and CREATOR reads them in
 * that same order, so the two must change together.
 */
package sova.x.api.widget

import com.vk.core.serialize.Serializer
import com.vk.dto.common.Image
import org.json.JSONException
import org.json.JSONObject

data class WidgetBranding(val title: String, val image: Image) : Serializer.StreamParcelableAdapter() {
    override fun serializeTo(s: Serializer) {
        s.writeString(title)
        s.writeStreamParcelable(image)
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<WidgetBranding> = object : Serializer.CreatorAdapter<WidgetBranding>() {
            override fun createFromSerializer(s: Serializer): WidgetBranding? {
                // The !! throws if the stream held a null image.
                return WidgetBranding(s.readString(), s.readStreamParcelable<Image>(Image::class.java.classLoader)!!)
            }

            override fun newArray(size: Int): Array<WidgetBranding?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject?): WidgetBranding? {
            // Only JSON with type 1 makes a branding; a null object, a missing type (read as 0) or
            // any other type gives null.
            if (json != null && json.optInt("type", 0) == 1) {
                return WidgetBranding(json.optString("title"), Image(json.optJSONArray("images")))
            }
            return null
        }
    }
}
