/*
 * Holds one error entry made of field, code and text, read from a JSON object or from a Parcel,
 * with the three strings always in the same order.
 */
package sova.x.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class DonatonAlertsError extends ValueHolder implements Parcelable {
    public String field, code, text;
    public DonatonAlertsError(JSONObject res) throws JSONException {
        // Each key is optional, and an absent key leaves its field null.
        if (res.has("field")) {
            field = res.getString("field");
        }
        if (res.has("code")) {
            code = res.getString("code");
        }
        if (res.has("text")) {
            text = res.getString("text");
        }
    }

    public String toString() {
        return "field " + field + " code " + code + " text " + text;
    }

    public DonatonAlertsError(Parcel p) {
        // The order must match writeToParcel, which writes field, code, then text.
        field = p.readString();
        code = p.readString();
        text = p.readString();
    }

    @Override
    public void writeToParcel(Parcel p, int i) {
        p.writeString(field);
        p.writeString(code);
        p.writeString(text);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DonatonAlertsError> CREATOR = new Parcelable.Creator<DonatonAlertsError>() {
        @Override
        public DonatonAlertsError createFromParcel(Parcel p) {
            return new DonatonAlertsError(p);
        }

        @Override
        public DonatonAlertsError[] newArray(int size) {
            return new DonatonAlertsError[size];
        }
    };
}
