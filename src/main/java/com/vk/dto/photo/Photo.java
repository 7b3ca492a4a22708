package com.vk.dto.photo;

import com.vk.core.serialize.Serializer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import sova.x.UserProfile;
import sova.x.data.ResponseParser;

/**
 * A photo with its copies in several sizes (type letters s, m, x, y, z, w ... and o, p, q, r for
 * cropped ones) and the viewer's state.
 */
public class Photo extends Serializer.StreamParcelableAdapter {

    public int id;
    public int ownerId;
    public int albumId;
    public int userId;
    public int postId;
    public int date;
    public String text;
    public String accessKey;
    public int likes;
    public int comments;
    public int reposts;
    public boolean liked;
    public boolean canLike;
    public boolean canRepost;
    public boolean canComment;
    /** The viewer may edit the photo (set by the screens that know it; not in the API object). */
    public boolean canEdit;
    /** A small copy's address for a preview (set by the chat's mapper; not in the API object). */
    public String thumbUrl;
    public ArrayList<Image> sizes = new ArrayList<>();
    /** The user who posted it, when a list brings the profiles along. */
    public UserProfile user;
    /** Carried over from a photo attachment and back (PhotoAttachment.toPhoto); -9000 means no place. */
    public String caption, imageUrl, selectedUrl;
    public int position;
    /** Where the photo shows on screen and how much of it its list hides at the top, for the viewer that opens from it. */
    public android.graphics.Rect viewBounds;
    public int viewClipTop;
    public double latitude = -9000.0D, longitude = -9000.0D;

    public Photo() {
    }

    public Photo(JSONObject o) {
        id = o.optInt("id", o.optInt("pid"));
        ownerId = o.optInt("owner_id");
        albumId = o.optInt("album_id");
        userId = o.optInt("user_id");
        postId = o.optInt("post_id");
        date = o.optInt("date");
        text = o.optString("text", "");
        accessKey = o.optString("access_key", null);
        JSONObject l = o.optJSONObject("likes");
        if (l != null) {
            likes = l.optInt("count");
            liked = l.optInt("user_likes") == 1;
        }
        JSONObject c = o.optJSONObject("comments");
        if (c != null) comments = c.optInt("count");
        JSONObject r = o.optJSONObject("reposts");
        if (r != null) reposts = r.optInt("count");
        canLike = o.optInt("can_like", 1) == 1;
        canRepost = o.optInt("can_repost", 1) == 1;
        canComment = o.optInt("can_comment", 1) == 1;
        JSONArray s = o.optJSONArray("sizes");
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                JSONObject size = s.optJSONObject(i);
                if (size == null) continue;
                Image im = new Image();
                String type = size.optString("type", "");
                im.type = type.length() > 0 ? type.charAt(0) : ' ';
                im.url = size.optString("url", size.optString("src", null));
                im.width = size.optInt("width");
                im.height = size.optInt("height");
                sizes.add(im);
            }
        }
    }

    /** The first copy of the first of the types that exists, or null. */
    public Image getSize(char... types) {
        for (char t : types) {
            for (Image im : sizes) {
                if (im.type == t) return im;
            }
        }
        return null;
    }

    public Image getImageByType(char type) {
        return getSize(type);
    }

    /** The smallest copy at least width wide, else the widest. */
    public Image getImageByWidth(int width) {
        Image best = null;
        Image widest = null;
        for (Image im : sizes) {
            if (widest == null || im.width > widest.width) widest = im;
            if (im.width >= width && (best == null || im.width < best.width)) best = im;
        }
        return best != null ? best : widest;
    }

    public Image getImage(int width) {
        return getImageByWidth(width);
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeInt(id);
        s.writeInt(ownerId);
        s.writeInt(albumId);
        s.writeInt(userId);
        s.writeInt(postId);
        s.writeInt(date);
        s.writeString(text);
        s.writeString(accessKey);
        s.writeInt(likes);
        s.writeInt(comments);
        s.writeInt(reposts);
        s.writeBoolean(liked);
        s.writeBoolean(canLike);
        s.writeBoolean(canRepost);
        s.writeBoolean(canComment);
        s.writeBoolean(canEdit);
        s.writeString(thumbUrl);
        s.writeInt(sizes.size());
        for (Image im : sizes) {
            s.writeInt(im.type);
            s.writeString(im.url);
            s.writeInt(im.width);
            s.writeInt(im.height);
        }
    }

    public static final ResponseParser<Photo> PARSER = new ResponseParser<Photo>() {
        @Override
        public Photo parse(JSONObject json) throws JSONException {
            return new Photo(json);
        }
    };

    public static final Serializer.Creator<Photo> CREATOR = new Serializer.CreatorAdapter<Photo>() {
        @Override
        public Photo createFromSerializer(Serializer s) {
            Photo p = new Photo();
            p.id = s.readInt();
            p.ownerId = s.readInt();
            p.albumId = s.readInt();
            p.userId = s.readInt();
            p.postId = s.readInt();
            p.date = s.readInt();
            p.text = s.readString();
            p.accessKey = s.readString();
            p.likes = s.readInt();
            p.comments = s.readInt();
            p.reposts = s.readInt();
            p.liked = s.readBoolean();
            p.canLike = s.readBoolean();
            p.canRepost = s.readBoolean();
            p.canComment = s.readBoolean();
            p.canEdit = s.readBoolean();
            p.thumbUrl = s.readString();
            int n = s.readInt();
            for (int i = 0; i < n; i++) {
                Image im = new Image();
                im.type = (char) s.readInt();
                im.url = s.readString();
                im.width = s.readInt();
                im.height = s.readInt();
                p.sizes.add(im);
            }
            return p;
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    /** One copy: its type letter, address and pixel size. */
    public static class Size {
        public char type;
        public String url;
        public int width;
        public int height;
    }

    public static class PhotoSize extends Size {
    }

    public static class Image extends PhotoSize {
    }
}
