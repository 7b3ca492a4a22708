/*
 * Holds the result of sending a gift, made of a success flag, a count of withdrawn votes and a
 * count of gifts left, read from JSON or from a Parcel.
 */
package sova.x.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftSentResponse extends ValueHolder implements Parcelable {

    public boolean success;
    public int withdrawnVotes;
    public int giftsLeft;

    public GiftSentResponse(JSONObject res) throws NullPointerException, JSONException {
        // success is true only when "success" is exactly 1, and stays false when the key is
        // missing. getInt throws JSONException for a value that is not numeric.
        if (res.has("success"))
            success = res.getInt("success") == 1;
        // Missing counts default to 0.
        withdrawnVotes = res.optInt("withdrawn_votes");
        giftsLeft = res.optInt("gifts_left");
    }

    public String toString() {
        return "success " + success + " withdrawnVotes " + withdrawnVotes + " freeLeft " + giftsLeft;
    }

    public GiftSentResponse(Parcel in) {
        // The boolean travels as the int 1 or 0, in the same order writeToParcel uses.
        success = in.readInt() == 1;
        withdrawnVotes = in.readInt();
        giftsLeft = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(success ? 1 : 0);
        dest.writeInt(withdrawnVotes);
        dest.writeInt(giftsLeft);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GiftSentResponse> CREATOR = new Creator<GiftSentResponse>() {
        @Override
        public GiftSentResponse createFromParcel(Parcel in) {
            return new GiftSentResponse(in);
        }

        @Override
        public GiftSentResponse[] newArray(int size) {
            return new GiftSentResponse[size];
        }
    };
}
