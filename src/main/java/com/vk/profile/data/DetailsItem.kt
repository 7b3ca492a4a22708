package com.vk.profile.data

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

/**
 * A row of a profile's details list: a header (a section title) or a title with its text, an
 * optional subtitle and extra line, a photo, and the intent a tap starts. shape holds the row's
 * ItemFlagsProvider flags (2 first, 4 last, 6 alone).
 */
class DetailsItem(
        val title: String?,
        val text: String?,
        val subtitle: String?,
        val extra: String?,
        val isHeader: Boolean,
        val intent: Intent?,
        val photo: String?
) : Parcelable {
    var shape = 1

    constructor(title: String?, text: String?) : this(title, text, null, null, false, null, null)

    constructor(title: String?, text: String?, intent: Intent?) : this(title, text, null, null, false, intent, null)

    constructor(title: String?, text: String?, subtitle: String?, isHeader: Boolean, intent: Intent?, photo: String?) :
            this(title, text, subtitle, null, isHeader, intent, photo)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(text)
        dest.writeString(subtitle)
        dest.writeString(extra)
        dest.writeInt(if (isHeader) 1 else 0)
        dest.writeParcelable(intent, flags)
        dest.writeString(photo)
        dest.writeInt(shape)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DetailsItem> {
            override fun createFromParcel(p: Parcel) = DetailsItem(p.readString(), p.readString(), p.readString(), p.readString(),
                    p.readInt() == 1, p.readParcelable(Intent::class.java.classLoader), p.readString()).apply { shape = p.readInt() }

            override fun newArray(size: Int) = arrayOfNulls<DetailsItem>(size)
        }
    }
}
