/*
 * A city with id and title, parsed from a JSON object by PARSER and carried between components as
 * a Parcelable. toString returns the title, so the city shows as its name wherever it is turned
 * into text.
 */
package sova.x.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A city of the API's database (database.getCities): id and title.
 */
public class City implements Parcelable {

    public static final ResponseParser<City> PARSER = json -> {
        City city = new City();
        // getInt throws JSONException for a missing or non-numeric id, while optString turns a
        // missing title into an empty string.
        city.id = json.getInt("id");
        city.title = json.optString("title");
        return city;
    };

    public static final Creator<City> CREATOR = new Creator<City>() {
        @Override
        public City createFromParcel(Parcel in) {
            City city = new City();
            // Reads id then title, the order writeToParcel writes them.
            city.id = in.readInt();
            city.title = in.readString();
            return city;
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };

    public int id;
    public String title;

    @Override
    public String toString() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
    }
}
