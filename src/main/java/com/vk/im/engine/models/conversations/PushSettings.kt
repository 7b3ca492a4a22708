package com.vk.im.engine.models.conversations

import android.os.Parcel
import com.vk.core.serialize.Serializer

/**
 * Notification settings of a dialog: sound on or off, and the time (ms) until which notifications
 * are off; 0 - on, -1 - off for good.
 */
data class PushSettings(val isUseSound: Boolean = true, val disabledUntil: Long = 0) : Serializer.StreamParcelable {

    val isEnabled: Boolean
        get() = disabledUntil == 0L || (disabledUntil > 0L && disabledUntil <= System.currentTimeMillis())

    private constructor(s: Serializer) : this(s.readBoolean(), s.readLong())

    override fun serializeTo(s: Serializer) {
        s.writeBoolean(isUseSound)
        s.writeLong(disabledUntil)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = serializeTo(Serializer.of(dest))

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<PushSettings> = object : Serializer.CreatorAdapter<PushSettings>() {
            override fun createFromSerializer(s: Serializer): PushSettings = PushSettings(s)
            override fun newArray(size: Int): Array<PushSettings?> = arrayOfNulls(size)
        }
    }
}
