/*
 * Holds a country's id and name and carries it between Android components as a Parcelable;
 * toString returns the name, so a plain ArrayAdapter shows it as the row text.
 */
package sova.x.data.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country of the API's database: id and name.
 */
public class Country implements Parcelable {

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes: the int id first, then the name.
            return new Country(in.readInt(), in.readString());
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    public int id;
    public String name;

    public Country(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }
}
