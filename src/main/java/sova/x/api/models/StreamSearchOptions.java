/*
 * Holds whether stream search is enabled and a list of StreamFilter objects, one for each key of
 * the "filters" JSON object. It is parceled as a 1 or 0 int followed by a typed list.
 */
package sova.x.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamSearchOptions extends ValueHolder implements Parcelable {

    public boolean enabled;
    public ArrayList<StreamFilter> filters = new ArrayList<>();

    public StreamSearchOptions(JSONObject o) throws JSONException {
        // enabled is true only when "enabled" is 1; a missing key or any other value gives false.
        enabled = o.optInt("enabled") == 1;
        if (o.has("filters")) {
            JSONObject filtersJson = o.getJSONObject("filters");
            // Each key becomes one StreamFilter in key iteration order. Its value must be an
            // array, or getJSONArray throws JSONException.
            for (Iterator<String> i = filtersJson.keys(); i.hasNext(); ) {
                String key = i.next();
                filters.add(new StreamFilter(key, filtersJson.getJSONArray(key)));
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.enabled ? 1 : 0);
        dest.writeTypedList(this.filters);
    }

    private StreamSearchOptions(Parcel in) {
        this.enabled = in.readInt() == 1;
        // filters is already initialised so readTypedList can fill it. Each nested StreamFilter
        // reads its own items in turn.
        in.readTypedList(this.filters, StreamFilter.CREATOR);
    }

    public static final Creator<StreamSearchOptions> CREATOR = new Creator<StreamSearchOptions>() {
        @Override
        public StreamSearchOptions createFromParcel(Parcel source) {
            return new StreamSearchOptions(source);
        }

        @Override
        public StreamSearchOptions[] newArray(int size) {
            return new StreamSearchOptions[size];
        }
    };
}
