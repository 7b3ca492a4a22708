/*
 * Builds a market item from its API JSON and carries it through a Serializer stream. The JSON
 * constructor flattens the nested price, category and likes objects into plain fields. serializeTo
 * and the private Serializer constructor read and write the same fields in the same order, because
 * reading is positional. PARSER and CREATOR expose the two constructors to the API response and
 * stream code.
 */
package sova.x.data;

import com.vk.core.serialize.Serializer;
import com.vk.dto.photo.Photo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of a community's market (market.get / market.getById, a profile's goods block, a market
 * attachment). availability 0 means the item can be bought; liked is 1 when the user likes it.
 */
public class Good extends Serializer.StreamParcelableAdapter {
    public int id;
    public int ownerId;
    public String title;
    public String description;
    // the line under the title in a snippet: the price as the API writes it
    public String subtitle;
    public String price;
    public String category;
    public String thumbUrl;
    public int date;
    public int availability;
    public int viewsCount;
    public int liked;
    public int likesCount;
    // the friends who like the item (likes.getList), as the like row names them
    public List<LikeInfo> repostsCount = new ArrayList<>();
    public boolean canRepost;
    public Photo[] photos;

    public Good(JSONObject o) throws JSONException {
        id = o.optInt("id");
        ownerId = o.optInt("owner_id");
        title = o.optString("title");
        description = o.optString("description");
        JSONObject p = o.optJSONObject("price");
        // With no price object, price and the subtitle copied from it stay null rather than empty.
        price = p != null ? p.optString("text") : null;
        subtitle = price;
        JSONObject c = o.optJSONObject("category");
        category = c != null ? c.optString("name") : null;
        // The null fallback leaves thumbUrl null when the key is missing, while title and
        // description fall back to optString's empty string.
        thumbUrl = o.optString("thumb_photo", null);
        date = o.optInt("date");
        availability = o.optInt("availability");
        viewsCount = o.optInt("views_count");
        JSONObject likes = o.optJSONObject("likes");
        // Without a likes object, liked and likesCount keep their default of 0.
        if (likes != null) {
            liked = likes.optInt("user_likes");
            likesCount = likes.optInt("count");
        }
        // Only the value 1 counts as true; 0, a missing key or any other number gives false.
        canRepost = o.optInt("can_repost") == 1;
        JSONArray ph = o.optJSONArray("photos");
        if (ph != null) {
            // A missing array leaves photos null, which differs from an empty array. An element
            // that is not an object makes getJSONObject throw, so the whole constructor fails.
            photos = new Photo[ph.length()];
            for (int i = 0; i < ph.length(); i++) {
                photos[i] = new Photo(ph.getJSONObject(i));
            }
        }
    }

    private Good(Serializer s) {
        id = s.readInt();
        ownerId = s.readInt();
        title = s.readString();
        description = s.readString();
        subtitle = s.readString();
        price = s.readString();
        category = s.readString();
        thumbUrl = s.readString();
        date = s.readInt();
        availability = s.readInt();
        viewsCount = s.readInt();
        liked = s.readInt();
        likesCount = s.readInt();
        canRepost = s.readBoolean();
        // A count of -1 means photos was null, so null and empty survive a round trip apart: -1
        // gives null, and 0 gives an empty array.
        int n = s.readInt();
        if (n >= 0) {
            photos = new Photo[n];
            for (int i = 0; i < n; i++) {
                photos[i] = s.readStreamParcelable(Photo.class.getClassLoader());
            }
        }
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeInt(id);
        s.writeInt(ownerId);
        s.writeString(title);
        s.writeString(description);
        s.writeString(subtitle);
        s.writeString(price);
        s.writeString(category);
        s.writeString(thumbUrl);
        s.writeInt(date);
        s.writeInt(availability);
        s.writeInt(viewsCount);
        s.writeInt(liked);
        s.writeInt(likesCount);
        s.writeBoolean(canRepost);
        s.writeInt(photos == null ? -1 : photos.length);
        if (photos != null) {
            for (Photo p : photos) {
                s.writeStreamParcelable(p);
            }
        }
    }

    public static final ResponseParser<Good> PARSER = new ResponseParser<Good>() {
        @Override
        public Good parse(JSONObject json) throws JSONException {
            return new Good(json);
        }
    };

    public static final Serializer.Creator<Good> CREATOR = new Serializer.CreatorAdapter<Good>() {
        @Override
        public Good createFromSerializer(Serializer s) {
            return new Good(s);
        }

        @Override
        public Good[] newArray(int size) {
            return new Good[size];
        }
    };
}
