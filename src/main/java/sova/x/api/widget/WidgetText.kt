/*
 * Widget that carries a text and a description. They are read from the data object of its JSON, or
 * from the Serializer stream after the base widget fields. serializeTo writes them back in the
 * same order: base fields, then text, then description.
 */
package sova.x.api.widget

import com.vk.core.serialize.Serializer

import org.json.JSONObject

class WidgetText : Widget {

    val text: String?
    val description: String?

    constructor(json: JSONObject) : super(json) {
        // getJSONObject throws if data is missing, while optString does not throw for a missing
        // text or descr key.
        val jsonObject = json.getJSONObject("data")
        text = jsonObject.optString("text")
        description = jsonObject.optString("descr")
    }

    constructor(serializer: Serializer) : super(serializer) {
        text = serializer.readString()
        description = serializer.readString()
    }

    override fun serializeTo(dest: Serializer) {
        super.writeToParcel(dest)
        dest.writeString(text)
        dest.writeString(description)
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<WidgetText> = object : Serializer.Creator<WidgetText> {
            override fun newArray(size: Int): Array<WidgetText?> {
                return arrayOfNulls(size)
            }

            override fun createFromSerializer(s: Serializer): WidgetText {
                return WidgetText(s)
            }
        }
    }
}
