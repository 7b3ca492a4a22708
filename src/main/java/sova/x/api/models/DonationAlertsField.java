/*
 * Describes one input field of a donation payment form, built from a JSON description keyed by
 * method name or restored from a Parcel. The JSON constructor sets only required, the regex texts,
 * placeholder and tip, and picks the input type from the method name. Format, label, value,
 * defaultValue and name stay null unless set later or read from a Parcel. writeToParcel and the
 * Parcel constructor must keep the same field order for round trips.
 */
package sova.x.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class DonationAlertsField implements Parcelable {
    public String method;
    public boolean required;
    public String regexValidation;
    public String regexValidationErrorText;
    public String placeholder;
    public String tip;
    public String label;
    public String format;
    public String defaultValue;
    public String value;
    public Type type = Type.TEXT;
    public String name;

    public DonationAlertsField(final String method) {
        // Passing null JSON leaves the parsed fields at their defaults; only the type is derived
        // from method.
        this(null, method);
    }

    public DonationAlertsField(final JSONObject json, final String method) {
        this.method = method;
        if (json != null) {
            required = json.optBoolean("required");
            regexValidation = json.optString("regex_validation");
            regexValidationErrorText = json.optString("regex_validation_error_text");
            placeholder = json.optString("placeholder");
            tip = json.optString("tip");
        }

        // The phone check runs first, so a method such as email_or_phone becomes PHONE; names with
        // neither word keep TEXT. A null method throws NullPointerException here.
        if (method.contains("phone")) {
            type = Type.PHONE;
        } else if (method.contains("email")) {
            type = Type.EMAIL;
        }
    }

    public DonationAlertsField(final Parcel parcel) {
        method = parcel.readString();
        // required travels as an int, 1 for true, matching how writeToParcel stores it.
        required = parcel.readInt() == 1;
        regexValidation = parcel.readString();
        format = parcel.readString();
        label = parcel.readString();
        regexValidationErrorText = parcel.readString();
        placeholder = parcel.readString();
        tip = parcel.readString();
        value = parcel.readString();
        defaultValue = parcel.readString();
        name = parcel.readString();
        // type is stored by its enum name; a string matching no constant makes valueOf throw.
        type = Type.valueOf(parcel.readString());
    }

    @Override
    public String toString() {
        return "placeholder " + placeholder + " tip " + tip;
    }

    public static final Parcelable.Creator<DonationAlertsField> CREATOR = new Parcelable.Creator<DonationAlertsField>() {
        @Override
        public DonationAlertsField createFromParcel(Parcel source) {
            return new DonationAlertsField(source);
        }

        @Override
        public DonationAlertsField[] newArray(int size) {
            return new DonationAlertsField[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(method);
        dest.writeInt(required ? 1 : 0);
        dest.writeString(regexValidation);
        dest.writeString(format);
        dest.writeString(label);
        dest.writeString(regexValidationErrorText);
        dest.writeString(placeholder);
        dest.writeString(tip);
        dest.writeString(value);
        dest.writeString(defaultValue);
        dest.writeString(name);
        dest.writeString(type.name());
    }

    public enum Type {
        EMAIL,
        PHONE,
        TEXT
    }
}
