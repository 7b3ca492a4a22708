/*
 * Parses a gift category with a name, a title and an optional item list, building both an ordered
 * list and an id-keyed SparseArray that share the same CatalogedGift objects. Only the list goes
 * into a Parcel, prefixed by its size, or by -1 when there is no list, and the lookup is rebuilt
 * when reading.
 */
package sova.x.api.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftCategory extends ValueHolder implements Parcelable {
    public String name, title;
    @Nullable
    public List<CatalogedGift> gifts;
    @Nullable
    public SparseArray<CatalogedGift> giftsById;

    public GiftCategory(JSONObject from) {
        name = from.optString("name");
        title = from.optString("title");
        JSONArray itemsJson = from.optJSONArray("items");
        // Without an "items" array, both gifts and giftsById stay null. Entries that are not
        // objects are skipped, so gifts can be shorter than the array. When two gifts share an id,
        // the later one replaces the earlier one in giftsById, but both stay in gifts.
        if (itemsJson != null) {
            gifts = new ArrayList<>(itemsJson.length());
            giftsById = new SparseArray<>(itemsJson.length());
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject o = itemsJson.optJSONObject(i);
                if (o != null) {
                    CatalogedGift gift = new CatalogedGift(o);
                    gifts.add(gift);
                    giftsById.put(gift.gift.id, gift);
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(title);
        // -1 marks a null list so the reader leaves both collections null, while 0 still means an
        // empty list.
        dest.writeInt(gifts == null ? -1 : gifts.size());
        if (gifts != null)
            dest.writeList(gifts);
    }

    public GiftCategory(Parcel in) {
        name = in.readString();
        title = in.readString();
        int size = in.readInt();
        // For example, a size of 3 fills the list through readList, then giftsById is rebuilt from
        // each gift.gift.id.
        if (size >= 0) {
            gifts = new ArrayList<>(size);
            //noinspection unchecked
            in.readList(gifts, CatalogedGift.class.getClassLoader());
            giftsById = new SparseArray<>(size);
            for (CatalogedGift gift : gifts)
                giftsById.put(gift.gift.id, gift);
        }
    }

    public static final Creator<GiftCategory> CREATOR = new Creator<GiftCategory>() {
        @Override
        public GiftCategory createFromParcel(Parcel in) {
            return new GiftCategory(in);
        }

        @Override
        public GiftCategory[] newArray(int size) {
            return new GiftCategory[size];
        }
    };
}
