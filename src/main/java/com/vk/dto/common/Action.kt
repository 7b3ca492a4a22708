/*
 * Describes something the user can trigger: either opening a url with a chosen target, or showing
 * a help hint. fromJson builds it from JSON and returns null when the type is unknown or a
 * required field is missing. serializeTo and CREATOR store the type and target by enum ordinal, so
 * reordering the Type or Target entries changes what stored data decodes to. open dispatches on
 * the target only for open_url actions.
 */
package com.vk.dto.common

import android.content.Context
import com.vk.common.links.LinkRouter
import com.vk.core.serialize.Serializer
import com.vk.dto.hints.Hint
import org.json.JSONObject
import sova.app.utils.LinkOpener

class Action(
    val type: Type,
    private val url: String? = null,
    private val target: Target = Target.default_,
    val hint: Hint? = null
) : Serializer.StreamParcelableAdapter() {

    /**
     * Enums are written as ordinals, and CREATOR indexes values() with them, so the order of the
     * enum declarations is part of the stored format.
     */
    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(type.ordinal)
        serializer.writeString(url)
        serializer.writeInt(target.ordinal)
        serializer.writeStreamParcelable(hint)
    }

    /**
     * For open_url, calls the LinkOpener or LinkRouter method that matches target; other types
     * open nothing. The result is true in every case.
     */
    fun open(context: Context): Boolean {
        if (type == Type.open_url) {
            when (target) {
                Target.external -> LinkOpener.openExternal(context, url)
                Target.internal -> LinkOpener.openInternal(context, url)
                Target.authorize -> LinkOpener.openAuthorized(context, url)
                Target.internal_hidden -> LinkOpener.openInternalHidden(context, url)
                Target.default_ -> LinkRouter.openLink(context, url.toString())
            }
            return true
        }
        return true
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Action) return false
        return type == other.type && url == other.url && target == other.target && hint == other.hint
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + target.hashCode()
        result = 31 * result + (hint?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Action(type=$type, url=$url, target=$target, hint=$hint)"
    }

    enum class Type {
        open_url,
        help_hint
    }

    enum class Target {
        external,
        internal,
        internal_hidden,
        authorize,
        default_,
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<Action> = object : Serializer.CreatorAdapter<Action>() {
            override fun createFromSerializer(serializer: Serializer): Action {
                return Action(
                    type = Type.values()[serializer.readInt()],
                    url = serializer.readString(),
                    target = Target.values()[serializer.readInt()],
                    hint = serializer.readStreamParcelable<Hint>(Hint::class.java.classLoader)
                )
            }

            override fun newArray(i: Int): Array<Action?> {
                return arrayOfNulls(i)
            }
        }

        /**
         * A null json, or a type string that matches no Type name, yields null. An open_url action
         * needs a non-empty url and a target spelled exactly like a Target entry; for example,
         * "internal" matches but "Internal" does not. A help_hint action needs a help_hint key,
         * whose object is passed to Hint.fromJson.
         */
        fun fromJson(json: JSONObject?): Action? {
            val strValue = json?.optString("type")
            val typeValue = Type.values().firstOrNull { it.name == strValue }
            return when (typeValue) {
                Type.open_url -> {
                    // json cannot be null here, because a null json gives a null strValue, and a
                    // null strValue matches no Type.
                    val targetStr = json!!.optString("target")
                    val targetValue = Target.values().firstOrNull { it.name == targetStr }
                    val urlStr = json.optString("url")

                    return if (!urlStr.isNullOrEmpty() && targetValue != null) {
                        Action(
                            type = typeValue,
                            url = urlStr,
                            target = targetValue
                        )
                    } else null
                }
                Type.help_hint -> {
                    if (json != null && json.has("help_hint")) {
                        Action(
                            type = typeValue,
                            hint = Hint.fromJson(json.optJSONObject("help_hint"))
                        )
                    } else null
                }
                else -> null
            }
        }
    }
}
