/*
 * Holds a metro station's name and display color, built either from a JSON object or from a
 * Parcel, and written through the Serializer in the same name-then-color order the Parcel
 * constructor reads back.
 */
package com.vk.dto.profile;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vk.core.serialize.Serializer;

import org.json.JSONObject;

public class MetroStation extends Serializer.StreamParcelableAdapter {

    public static final Parcelable.Creator<MetroStation> CREATOR = new Parcelable.Creator<MetroStation>() {
        @Override
        public final MetroStation[] newArray(int size) {
            return new MetroStation[size];
        }

        @Override
        public final MetroStation createFromParcel(Parcel parcel) {
            return new MetroStation(parcel);
        }
    };

    public String name;
    public int color;

    public MetroStation(JSONObject json) {
        // A non-empty hex string gets a "#" prefix for Color.parseColor, so "4a90e2" becomes
        // 0xff4a90e2, while a missing or empty value falls back to opaque black.
        String color_s = json.optString("color");
        if (!TextUtils.isEmpty(color_s))
            color = Color.parseColor("#" + color_s);
        else
            color = 0xff000000;
        name = json.optString("name");
    }

    protected MetroStation(Parcel in) {
        name = in.readString();
        color = in.readInt();
    }

    @Override
    public final void serializeTo(final Serializer serializer) {
        serializer.writeString(name);
        serializer.writeInt(color);
    }
}
