package sova.x.attachments;

import com.vk.core.serialize.Serializer;
import com.vk.dto.photo.Photo;

import org.json.JSONObject;

/**
 * A photo album attached to a post ("album" in the API's attachments: id, owner_id, title, size and its
 * cover photo "thumb"): shown as its cover among the post's thumbs, but not one of the photos the
 * post's photo viewer pages through.
 */
public class AlbumAttachment extends PhotoAttachment {
    public static final Serializer.Creator<AlbumAttachment> CREATOR = new Serializer.CreatorAdapter<AlbumAttachment>() {
        @Override
        public AlbumAttachment createFromSerializer(Serializer s) {
            PhotoAttachment cover = PhotoAttachment.CREATOR.createFromSerializer(s);
            return new AlbumAttachment(PhotoAttachment.toPhoto(cover), s.readString(), s.readInt());
        }

        @Override
        public AlbumAttachment[] newArray(int size) {
            return new AlbumAttachment[size];
        }
    };

    public final String title;
    /** The number of photos in the album. */
    public final int size;

    public AlbumAttachment(Photo cover, String title, int size) {
        super(cover);
        this.title = title;
        this.size = size;
    }

    public AlbumAttachment(JSONObject album) {
        this(cover(album), album.optString("title"), album.optInt("size"));
    }

    private static Photo cover(JSONObject album) {
        JSONObject thumb = album.optJSONObject("thumb");
        Photo photo = thumb != null ? new Photo(thumb) : new Photo();
        photo.ownerId = album.optInt("owner_id");
        photo.albumId = album.optInt("id");
        return photo;
    }

    @Override
    public void serializeTo(Serializer s) {
        super.serializeTo(s);
        s.writeString(title);
        s.writeInt(size);
    }

    @Override
    public String toString() {
        return "album" + ownerId + "_" + albumId;
    }
}
