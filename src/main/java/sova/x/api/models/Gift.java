package sova.x.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * A gift as the catalog offers it: its id, its pictures (48, 96 and 256 wide) and, for a gift that
 * is a sticker pack, the pack's product id.
 */
public class Gift implements Parcelable {
    public final int id;
    @Nullable public final String thumb48, thumb96, thumb256;
    /** The 256 picture (the largest there is). */
    @Nullable public final String thumb;
    @Nullable public final Integer stickersProductId;

    public Gift(JSONObject o) {
        id = o.optInt("id");
        thumb48 = o.optString("thumb_48", null);
        thumb96 = o.optString("thumb_96", null);
        thumb256 = o.optString("thumb_256", null);
        thumb = thumb256 != null ? thumb256 : thumb96 != null ? thumb96 : thumb48;
        stickersProductId = o.has("stickers_product_id") ? o.optInt("stickers_product_id") : null;
    }

    /** The smallest picture at least size wide, else the largest. */
    @Nullable
    public String getImageUrl(int size) {
        if (size <= 48 && thumb48 != null) return thumb48;
        if (size <= 96 && thumb96 != null) return thumb96;
        return thumb;
    }

    Gift(Parcel in) {
        id = in.readInt();
        thumb48 = in.readString();
        thumb96 = in.readString();
        thumb256 = in.readString();
        thumb = in.readString();
        stickersProductId = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(thumb48);
        dest.writeString(thumb96);
        dest.writeString(thumb256);
        dest.writeString(thumb);
        dest.writeValue(stickersProductId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Gift> CREATOR = new Creator<Gift>() {
        @Override
        public Gift createFromParcel(Parcel in) {
            return new Gift(in);
        }

        @Override
        public Gift[] newArray(int size) {
            return new Gift[size];
        }
    };
}
