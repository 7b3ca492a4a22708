/*
 * Pairs a filter key with an ordered list of StreamFilterItem entries, built from a JSON array or
 * from a Parcel.
 */
package sova.x.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamFilter extends ValueHolder implements Parcelable {

    public String key;
    public ArrayList<StreamFilterItem> items = new ArrayList<>();

    public StreamFilter(String key, JSONArray arr) throws JSONException {
        this.key = key;
        // Every element must be a JSON object, because getJSONObject throws for any other element
        // and aborts the whole filter.
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            items.add(new StreamFilterItem(o));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        // Pairs with readTypedList and StreamFilterItem.CREATOR in the Parcel constructor.
        dest.writeTypedList(this.items);
    }

    private StreamFilter(Parcel in) {
        this.key = in.readString();
        // items is already initialised, so readTypedList has a list to fill.
        in.readTypedList(this.items, StreamFilterItem.CREATOR);
    }

    public static final Creator<StreamFilter> CREATOR = new Creator<StreamFilter>() {
        @Override
        public StreamFilter createFromParcel(Parcel source) {
            return new StreamFilter(source);
        }

        @Override
        public StreamFilter[] newArray(int size) {
            return new StreamFilter[size];
        }
    };
}
