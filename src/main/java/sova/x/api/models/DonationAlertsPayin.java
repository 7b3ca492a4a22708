/*
 * Describes one donation payment method: currency, amount limits and a map of extra form fields
 * keyed by field name. Values come from JSON, where each key of additional_fields becomes a
 * DonationAlertsField built from its object. They can also come from a Parcel written by
 * writeToParcel in the matching order.
 */
package sova.x.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DonationAlertsPayin implements Parcelable {
    public Map<String, DonationAlertsField> additionalFields = new HashMap<>();

    public String method;
    public String currency;
    public int minAmount;
    public int maxAmount;

    public DonationAlertsPayin(JSONObject json, String method) throws JSONException {
        this.method = method;
        currency = json.optString("payment_currency");
        // optInt yields 0 for a missing or non-numeric amount, so a missing limit reads as 0.
        minAmount = json.optInt("min_amount");
        maxAmount =  json.optInt("max_amount");

        if (json.has("additional_fields")) {
            // When additional_fields exists but is not an object, optJSONObject gives null and no
            // fields are added; a key whose value is not an object makes getJSONObject throw
            // JSONException.
            final JSONObject fields = json.optJSONObject("additional_fields");
            if (fields != null) {
                final Iterator<String> fieldsIterator = fields.keys();
                while (fieldsIterator.hasNext()) {
                    final String key = fieldsIterator.next();
                    additionalFields.put(key, new DonationAlertsField(fields.getJSONObject(key), key));
                }
            }
        }
    }

    public DonationAlertsPayin(Parcel parcel) {
        method = parcel.readString();
        currency = parcel.readString();
        minAmount = parcel.readInt();
        maxAmount = parcel.readInt();
        // The count written first tells how many key and field pairs follow; each field is read
        // with this class's loader.
        int size = parcel.readInt();
        for (int i = 0; i < size; ++i) {
            String key = parcel.readString();
            DonationAlertsField field = parcel.readParcelable(DonationAlertsField.class.getClassLoader());
            additionalFields.put(key, field);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(method);
        dest.writeString(currency);
        dest.writeInt(minAmount);
        dest.writeInt(maxAmount);
        // The map size precedes the pairs so the Parcel constructor knows how many to read;
        // HashMap iteration order does not matter because each key travels with its field.
        dest.writeInt(additionalFields.size());
        for (Map.Entry<String, DonationAlertsField> e: additionalFields.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeParcelable(e.getValue(), 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DonationAlertsPayin> CREATOR = new Parcelable.Creator<DonationAlertsPayin>() {
        @Override
        public DonationAlertsPayin createFromParcel(Parcel source) {
            return new DonationAlertsPayin(source);
        }

        @Override
        public DonationAlertsPayin[] newArray(int size) {
            return new DonationAlertsPayin[size];
        }
    };
}
