/*
 * Holds the status of a donation form submission, parsed from JSON or restored from a Parcel,
 * which writes and reads only the status name.
 */
package sova.x.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class DonationAlertsFormOneResponse implements Parcelable {
    public Status status;

    public DonationAlertsFormOneResponse(final JSONObject json) {
        // A missing status defaults to error; the text is upper-cased so success maps to SUCCESS,
        // and any other value makes valueOf throw IllegalArgumentException.
        status = Status.valueOf(json.optString("status", "error").toUpperCase());
    }

    public DonationAlertsFormOneResponse(final Parcel parcel) {
        // Reads back the enum name that writeToParcel wrote.
        status = Status.valueOf(parcel.readString());
    }

    @Override
    public String toString() {
        return "status " + status;
    }

    public static final Parcelable.Creator<DonationAlertsFormOneResponse> CREATOR = new Parcelable.Creator<DonationAlertsFormOneResponse>() {
        @Override
        public DonationAlertsFormOneResponse createFromParcel(Parcel source) {
            return new DonationAlertsFormOneResponse(source);
        }

        @Override
        public DonationAlertsFormOneResponse[] newArray(int size) {
            return new DonationAlertsFormOneResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status.name());
    }

    public enum Status {
        SUCCESS,
        ERROR
    }
}
