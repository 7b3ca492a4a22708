/*
 * Holds an id and name pair for one filter option, built from JSON, from two strings, or from a
 * Parcel.
 */
package sova.x.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamFilterItem extends ValueHolder implements Parcelable {
    public String id, name;

    public StreamFilterItem(JSONObject o) throws JSONException {
        // optString gives an empty string for a missing id or name, so items built from JSON never
        // hold null here, unlike items built with the two-string constructor.
        id = o.optString("id");
        name = o.optString("name");
    }

    public StreamFilterItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
    }

    private StreamFilterItem(Parcel in) {
        // The order must match writeToParcel, which writes id, then name.
        this.id = in.readString();
        this.name = in.readString();
    }

    public static final Creator<StreamFilterItem> CREATOR = new Creator<StreamFilterItem>() {
        @Override
        public StreamFilterItem createFromParcel(Parcel source) {
            return new StreamFilterItem(source);
        }

        @Override
        public StreamFilterItem[] newArray(int size) {
            return new StreamFilterItem[size];
        }
    };
}
