package sova.api;

import com.vk.core.serialize.Serializer;

import org.json.JSONException;
import org.json.JSONObject;

import sova.x.data.ResponseParser;

/**
 * A document (file) of a user or community: its name, type, size and where to get it; a gif also has
 * a video to play and a preview picture.
 */
public class Document extends Serializer.StreamParcelableAdapter implements ItemInfo {

    public int id;
    public int ownerId;
    public String title;
    public String url;
    public String videoUrl;
    public String previewUrl;
    public String ext;
    public long size;
    public int date;
    /** The type number of docs.get (1 text, 2 archive, 3 gif, 4 image, 5 audio, 6 video, 7 book, 8 other). */
    public int type;
    public int width;
    public int height;
    public String accessKey;
    /** An animated picture (a gif). */
    public boolean isAnimated;
    /** The chat's tag of the document ("" when none). */
    public String tag;
    /** An upload still in progress for it (none for a document from the API). */
    public Object pending;
    /** The length in seconds of a document that plays (its video preview); -1 when unknown. */
    public int duration = -1;

    public Document() {
    }

    public Document(Document d) {
        id = d.id;
        ownerId = d.ownerId;
        title = d.title;
        url = d.url;
        videoUrl = d.videoUrl;
        previewUrl = d.previewUrl;
        ext = d.ext;
        size = d.size;
        date = d.date;
        type = d.type;
        width = d.width;
        height = d.height;
        accessKey = d.accessKey;
        isAnimated = d.isAnimated;
        tag = d.tag;
        duration = d.duration;
    }

    public Document(JSONObject o) {
        id = o.optInt("id", o.optInt("did"));
        ownerId = o.optInt("owner_id");
        title = o.optString("title", "");
        url = o.optString("url", null);
        ext = o.optString("ext", "");
        isAnimated = "gif".equalsIgnoreCase(ext);
        size = o.optLong("size");
        date = o.optInt("date");
        type = o.optInt("type");
        accessKey = o.optString("access_key", null);
        JSONObject preview = o.optJSONObject("preview");
        if (preview != null) {
            JSONObject photo = preview.optJSONObject("photo");
            if (photo != null && photo.optJSONArray("sizes") != null && photo.optJSONArray("sizes").length() > 0) {
                JSONObject biggest = photo.optJSONArray("sizes").optJSONObject(photo.optJSONArray("sizes").length() - 1);
                if (biggest != null) {
                    previewUrl = biggest.optString("src", biggest.optString("url", null));
                    width = biggest.optInt("width");
                    height = biggest.optInt("height");
                }
            }
            JSONObject video = preview.optJSONObject("video");
            if (video != null) {
                videoUrl = video.optString("src", null);
                if (width == 0) width = video.optInt("width");
                if (height == 0) height = video.optInt("height");
            }
        }
    }

    public String getTitle() {
        return title;
    }

    /** ItemInfo, as the documents list shows a document: its extension, size (bytes) and date. */
    @Override
    public String getSubtitle() {
        return ext;
    }

    @Override
    public int getCount() {
        return (int) size;
    }

    @Override
    public int getPosition() {
        return date;
    }

    /** A saved web page (html): it opens in the web view at its address. */
    public boolean isWebDocument() {
        return "html".equalsIgnoreCase(ext) || "htm".equalsIgnoreCase(ext);
    }

    public String getPageUrl() {
        return url;
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeInt(id);
        s.writeInt(ownerId);
        s.writeString(title);
        s.writeString(url);
        s.writeString(videoUrl);
        s.writeString(previewUrl);
        s.writeString(ext);
        s.writeLong(size);
        s.writeInt(date);
        s.writeInt(type);
        s.writeInt(width);
        s.writeInt(height);
        s.writeString(accessKey);
        s.writeBoolean(isAnimated);
        s.writeString(tag);
        s.writeInt(duration);
    }

    public static final ResponseParser<Document> PARSER = new ResponseParser<Document>() {
        @Override
        public Document parse(JSONObject json) throws JSONException {
            return new Document(json);
        }
    };

    public static final Serializer.Creator<Document> CREATOR = new Serializer.CreatorAdapter<Document>() {
        @Override
        public Document createFromSerializer(Serializer s) {
            Document d = new Document();
            d.id = s.readInt();
            d.ownerId = s.readInt();
            d.title = s.readString();
            d.url = s.readString();
            d.videoUrl = s.readString();
            d.previewUrl = s.readString();
            d.ext = s.readString();
            d.size = s.readLong();
            d.date = s.readInt();
            d.type = s.readInt();
            d.width = s.readInt();
            d.height = s.readInt();
            d.accessKey = s.readString();
            d.isAnimated = s.readBoolean();
            d.tag = s.readString();
            d.duration = s.readInt();
            return d;
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        return o instanceof Document && ((Document) o).id == id && ((Document) o).ownerId == ownerId;
    }

    @Override
    public int hashCode() {
        return 31 * ownerId + id;
    }
}
