/*
 * Holds one goods album, read either from an API JSON object or from a Serializer stream, and
 * writes itself back to a stream field by field. CREATOR rebuilds instances from a stream and
 * JSON_CREATOR from JSON; each just calls the matching constructor.
 */
package sova.x.data;

import com.vk.core.serialize.Serializer;
import com.vk.dto.photo.Photo;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodAlbum extends Serializer.StreamParcelableAdapter {

    public static final Serializer.Creator<GoodAlbum> CREATOR = new Serializer.CreatorAdapter<GoodAlbum>() {
        @Override
        public GoodAlbum[] newArray(int size) {
            return new GoodAlbum[size];
        }

        @Override
        public GoodAlbum createFromSerializer(Serializer s) {
            return new GoodAlbum(s);
        }
    };
    /**
     * Lets response parsing build an album straight from its JSON object.
     */
    public static final ResponseParser<GoodAlbum> JSON_CREATOR = new ResponseParser<GoodAlbum>() {
        @Override
        public GoodAlbum parse(JSONObject jo) throws JSONException {
            return new GoodAlbum(jo);
        }
    };
    public final int id;
    public final int ownerId;
    public final String title;
    public final Photo photo;
    public final int count;
    public final int updatedTime;

    /**
     * Missing numeric fields become 0 and a missing title becomes an empty string, per
     * JSONObject's opt methods.
     */
    public GoodAlbum(JSONObject jo) {
        this.id = jo.optInt("id");
        this.ownerId = jo.optInt("owner_id");
        this.title = jo.optString("title");
        JSONObject p = jo.optJSONObject("photo");
        if (p != null) {
            this.photo = new Photo(p);
        } else {
            // Without a photo object, a placeholder Photo with a single 432 by 249 size of type
            // 'x' is built, so photo is never null after this constructor.
            this.photo = new Photo();
            Photo.Image ns = new Photo.Image();
            ns.type = 'x';
            ns.width = 432;
            ns.height = 249;
            this.photo.sizes.add(ns);
        }
        this.count = jo.optInt("count");
        this.updatedTime = jo.optInt("updated_time");
    }

    /**
     * Fields are read in the same order serializeTo writes them. Changing one side requires
     * changing the other.
     */
    public GoodAlbum(Serializer s) {
        this.id = s.readInt();
        this.ownerId = s.readInt();
        this.title = s.readString();
        this.photo = s.readStreamParcelable(Photo.class.getClassLoader());
        this.count = s.readInt();
        this.updatedTime = s.readInt();
    }

    /**
     * Writes six fields in the order the Serializer constructor reads them; the photo is nested as
     * its own stream parcelable.
     */
    @Override
    public final void serializeTo(Serializer s) {
        s.writeInt(this.id);
        s.writeInt(this.ownerId);
        s.writeString(this.title);
        s.writeStreamParcelable(this.photo);
        s.writeInt(this.count);
        s.writeInt(this.updatedTime);
    }
}
