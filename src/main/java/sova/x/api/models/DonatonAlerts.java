/*
 * Turns a JSON response into a status, an error map, optional text, URLs, user settings and
 * per-currency payin entries, and carries the same fields through an Android Parcel. The JSON
 * constructor and the Parcel constructor fill the fields independently of each other. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, and each map is
 * written as a count followed by key/value pairs. Nested error and payin objects are parsed and
 * parceled by DonatonAlertsError and DonationAlertsPayin.
 */
package sova.x.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DonatonAlerts extends ValueHolder implements Parcelable {
    public Status status;
    public String url, sslUrl, formApiUrl, formApiSslUrl, text, redirectUrl;
    public int maxCommentLength, alertWidgetIsOnline, ttsIsEnabled;
    public Map<String, Integer> donationMins = new HashMap<>(),  ttsMins = new HashMap<>();
    public Map<String, DonationAlertsPayin> payinCurrencies = new LinkedHashMap<>();
    public Map<String, DonatonAlertsError> errors = new LinkedHashMap<>();
    public DonatonAlerts(JSONObject res) throws JSONException {
        // A missing "status" or any value that does not match a constant after upper-casing makes
        // Status.valueOf throw IllegalArgumentException. For example, "success" becomes SUCCESS.
        status = Status.valueOf(res.optString("status").toUpperCase());
        // The isNull check keeps getJSONObject from being called on a JSON null. Each key maps to
        // one parsed error and is stored in the order the JSON keys are iterated.
        if (res.has("errors") && !res.isNull("errors")) {
            JSONObject errors = res.getJSONObject("errors");
            for (Iterator<String> it = errors.keys(); it.hasNext(); ) {
                String t = it.next();
                DonatonAlertsError e = new DonatonAlertsError(errors.getJSONObject(t));
                this.errors.put(t, e);
            }
        }
        // text stays null unless it is present and not JSON null, while redirectUrl defaults to an
        // empty string through optString.
        if (res.has("text") && !res.isNull("text"))
            text = res.optString("text");
        redirectUrl = res.optString("redirect_url");
        // Without "data", the URLs stay null, the three ints stay 0 and all three maps stay empty.
        if (res.has("data")) {
            JSONObject data = res.getJSONObject("data");
            url = data.optString("url");
            sslUrl = data.optString("ssl_url");
            formApiUrl = data.optString("form_api_url");
            formApiSslUrl = data.optString("form_api_ssl_url");
            if (data.has("user_data")) {
                JSONObject userData = data.getJSONObject("user_data");
                // optInt yields 0 for any of these keys that is absent.
                maxCommentLength = userData.optInt("max_comment_length");
                alertWidgetIsOnline = userData.optInt("alert_widget_is_online");
                ttsIsEnabled = userData.optInt("tts_is_enabled");
                if (userData.has("donation_mins")) {
                    JSONObject donationMins = userData.getJSONObject("donation_mins");
                    for (Iterator<String> i = donationMins.keys(); i.hasNext(); ) {
                        String t = i.next();
                        // getInt throws JSONException when a value cannot be read as an int, which
                        // aborts the whole constructor.
                        this.donationMins.put(t, donationMins.getInt(t));
                    }
                }
                if (userData.has("tts_mins")) {
                    JSONObject ttsMins = userData.getJSONObject("tts_mins");
                    for (Iterator<String> i = ttsMins.keys(); i.hasNext(); ) {
                        String t = i.next();
                        this.ttsMins.put(t, ttsMins.getInt(t));
                    }
                }
            }
            if (data.has("payin_currencies")) {
                JSONObject payinCurrencies = data.getJSONObject("payin_currencies");
                Iterator<String> it = payinCurrencies.keys();
                // The key "CPGARUB" is moved to the front and the other keys keep their iteration
                // order. Because the target is a LinkedHashMap, this fixes the entry order: keys
                // A, CPGARUB, B end up as CPGARUB, A, B.
                List<String> l = new LinkedList<>();
                while (it.hasNext()) {
                    String currency = it.next();
                    if (currency.equals("CPGARUB"))
                        l.add(0, currency);
                    else
                        l.add(currency);
                }
                for (String t : l) {
                    DonationAlertsPayin payin = new DonationAlertsPayin(payinCurrencies.getJSONObject(t), t);
                    this.payinCurrencies.put(t, payin);
                }
            }
        }
    }

    public enum Status {
        FATAL_ERROR, ERROR, SUCCESS
    }

    public String toString() {
        return "url " + url + " maxCommentLength " + maxCommentLength;
    }

    public DonatonAlerts(Parcel p) {
        // Reads fields in the same order that writeToParcel writes them; changing one side without
        // the other shifts every later value.
        status = Enum.valueOf(Status.class, p.readString());
        url = p.readString();
        sslUrl = p.readString();
        formApiUrl = p.readString();
        formApiSslUrl = p.readString();
        text = p.readString();
        redirectUrl = p.readString();
        maxCommentLength = p.readInt();
        alertWidgetIsOnline = p.readInt();
        ttsIsEnabled = p.readInt();
        // s is reused as the entry count for each of the four maps in turn, and each count matches
        // a size written by writeToParcel.
        int s = p.readInt();
        for(int i = 0; i < s; i++) {
            String k = p.readString();
            Integer v = p.readInt();
            this.donationMins.put(k, v);
        }
        s = p.readInt();
        for(int i = 0; i < s; i++) {
            String k = p.readString();
            Integer v = p.readInt();
            this.ttsMins.put(k, v);
        }
        s = p.readInt();
        for(int i = 0; i < s; i++) {
            String k = p.readString();
            // The class loader of the nested type is passed so that readParcelable can find its
            // CREATOR.
            DonationAlertsPayin v = p.readParcelable(DonationAlertsPayin.class.getClassLoader());
            this.payinCurrencies.put(k, v);
        }
        s = p.readInt();
        for(int i = 0; i < s; i++) {
            String k = p.readString();
            DonatonAlertsError v = p.readParcelable(DonatonAlertsError.class.getClassLoader());
            this.errors.put(k, v);
        }
    }

    @Override
    public void writeToParcel(Parcel p, int i) {
        p.writeString(status.name());
        p.writeString(url);
        p.writeString(sslUrl);
        p.writeString(formApiUrl);
        p.writeString(formApiSslUrl);
        p.writeString(text);
        p.writeString(redirectUrl);
        p.writeInt(maxCommentLength);
        p.writeInt(alertWidgetIsOnline);
        p.writeInt(ttsIsEnabled);
        // donationMins and ttsMins are HashMaps, so their write order is unspecified, but the
        // reader rebuilds them by key. payinCurrencies keeps its insertion order, including the
        // reordered first entry.
        p.writeInt(donationMins.size());
        for(Map.Entry<String, Integer> entry : donationMins.entrySet()) {
            p.writeString(entry.getKey());
            p.writeInt(entry.getValue());
        }
        p.writeInt(ttsMins.size());
        for(Map.Entry<String, Integer> entry : ttsMins.entrySet()) {
            p.writeString(entry.getKey());
            p.writeInt(entry.getValue());
        }
        p.writeInt(payinCurrencies.size());
        for(Map.Entry<String, DonationAlertsPayin> entry : payinCurrencies.entrySet()) {
            p.writeString(entry.getKey());
            p.writeParcelable(entry.getValue(), 0);
        }
        p.writeInt(errors.size());
        for(Map.Entry<String, DonatonAlertsError> entry : errors.entrySet()) {
            p.writeString(entry.getKey());
            p.writeParcelable(entry.getValue(), 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Parcel to rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<DonatonAlerts> CREATOR = new Parcelable.Creator<DonatonAlerts>() {
        @Override
        public DonatonAlerts createFromParcel(Parcel parcel) {
            return new DonatonAlerts(parcel);
        }

        @Override
        public DonatonAlerts[] newArray(int i) {
            return new DonatonAlerts[i];
        }
    };

}
