/*
 * Email address with an integer id that is parcelable through the Serializer stream format and
 * marked Actionable. serializeTo writes id and then email, and the private Serializer constructor
 * reads them back in that same order, so the two must change together. CREATOR rebuilds instances
 * from that stream when unparcelling.
 */
package com.vk.im.engine.models.emails

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Actionable

data class Email(
        override val id: Int = 0,
        val email: String = ""
) : Serializer.StreamParcelable, Actionable {

    constructor(email: Email) : this(
            id = email.id,
            email = email.email)

    private constructor(s: Serializer) : this(
            id = s.readInt(),
            email = s.readString()!!)

    override fun serializeTo(s: Serializer) {
        s.writeInt(id)
        s.writeString(email)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        serializeTo(Serializer.fromParcel(parcel))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR: Serializer.Creator<Email> = object : Serializer.CreatorAdapter<Email>() {
            override fun createFromSerializer(s: Serializer): Email {
                return Email(s)
            }

            override fun newArray(size: Int): Array<Email?> {
                return arrayOfNulls(size)
            }
        }
    }

}
