/*
 * Holds two flags, verified and trending, which can be filled from JSON, copied, or round-tripped
 * through the stream Serializer. CREATOR builds a default instance and fills it with readFrom,
 * which reads in the order serializeTo writes. Both JSON paths pass the verified value through
 * SOVA.isTeamMember, and its result replaces the value read from the JSON.
 */
package com.vk.dto.common

import com.vk.core.serialize.Serializer
import org.json.JSONObject
import sova.x.mods.SOVA

open class VerifyInfo(
		private var verified: Boolean = false,
		private var trending: Boolean = false) : Serializer.StreamParcelableAdapter() {

	fun setVerified(value: Boolean) {
		verified = value
	}

	fun setTrending(value: Boolean) {
		this.trending = value
	}

	fun isVerified(): Boolean {
		return verified
	}

	fun isTrending(): Boolean {
		return trending
	}

	/**
	 * final, so subclasses cannot change the two-boolean layout that readFrom expects.
	 */
	final override fun serializeTo(serializer: Serializer) {
		serializer.writeBoolean(verified)
		serializer.writeBoolean(trending)
	}

	fun copy(): VerifyInfo {
		return VerifyInfo(verified, trending)
	}

	/**
	 * A null src resets both flags to false. Returns this so calls can be chained.
	 */
	fun copyFrom(src: VerifyInfo?): VerifyInfo {
		this.verified = if (src != null) src.verified else false
		this.trending = if (src != null) src.trending else false
		return this
	}

	fun updateFromJson(json: JSONObject): VerifyInfo {
		verified = json.optInt("verified", 0) == 1
		verified = SOVA.isTeamMember(json, verified)

		trending = json.optInt("trending", 0) == 1
		return this
	}

	fun readFrom(s: Serializer): VerifyInfo {
		verified = s.readBoolean()
		trending = s.readBoolean()
		return this
	}

    /**
     * True when either flag is set.
     */
    val isNotable: Boolean
        get() = either(this.verified, this.trending)

    companion object {

        fun either(a: Boolean, b: Boolean): Boolean {
            return a || b
        }

        // Returns null unless at least one flag ends up true. For example, verified 0 and trending
        // 1 give an instance; with both at 0, the result depends on what isTeamMember returns for
        // verified.
        fun fromJson(json: JSONObject): VerifyInfo? {
            val verified = SOVA.isTeamMember(json, json.optInt("verified", 0) == 1)

            val trending = json.optInt("trending", 0) == 1
            return if (either(verified, trending)) VerifyInfo(verified, trending) else null
        }

        @JvmField
        val CREATOR: Serializer.Creator<VerifyInfo> = object : Serializer.CreatorAdapter<VerifyInfo>() {
            override fun createFromSerializer(s: Serializer): VerifyInfo = VerifyInfo().readFrom(s)
            override fun newArray(i: Int): Array<VerifyInfo?> = arrayOfNulls(i)
        }
    }
}
