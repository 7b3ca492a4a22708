package sova.x.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * A gift in the catalog: the gift, its price in votes (with its label; a limited gift may sell below
 * its full price while stock lasts), how many are left when it is limited (null: unlimited) and
 * whether it can't be given now (a sticker pack the user already has, a sold-out gift).
 */
public class CatalogedGift implements Parcelable {
    public final Gift gift;
    public int price;
    /** The price once the limited stock is gone (the same as price when there is no discount). */
    public final int fullPrice;
    @Nullable public String priceLabel;
    @Nullable public final String fullPriceLabel;
    @Nullable public Integer remaining;
    public boolean disabled;

    public CatalogedGift(JSONObject o) {
        JSONObject g = o.optJSONObject("gift");
        gift = new Gift(g != null ? g : new JSONObject());
        price = o.optInt("price");
        fullPrice = o.optInt("full_price", price);
        priceLabel = o.optString("price_str", null);
        fullPriceLabel = o.optString("full_price_str", priceLabel);
        remaining = o.has("gifts_left") ? o.optInt("gifts_left") : null;
        disabled = o.optInt("disabled") == 1;
    }

    public boolean isLimited() {
        return remaining != null;
    }

    public boolean isSoldOut() {
        return remaining != null && remaining <= 0;
    }

    CatalogedGift(Parcel in) {
        gift = in.readParcelable(Gift.class.getClassLoader());
        price = in.readInt();
        fullPrice = in.readInt();
        priceLabel = in.readString();
        fullPriceLabel = in.readString();
        remaining = (Integer) in.readValue(Integer.class.getClassLoader());
        disabled = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(gift, flags);
        dest.writeInt(price);
        dest.writeInt(fullPrice);
        dest.writeString(priceLabel);
        dest.writeString(fullPriceLabel);
        dest.writeValue(remaining);
        dest.writeInt(disabled ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CatalogedGift> CREATOR = new Creator<CatalogedGift>() {
        @Override
        public CatalogedGift createFromParcel(Parcel in) {
            return new CatalogedGift(in);
        }

        @Override
        public CatalogedGift[] newArray(int size) {
            return new CatalogedGift[size];
        }
    };
}
