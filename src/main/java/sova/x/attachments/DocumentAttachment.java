package sova.x.attachments;

import android.content.Context;
import android.view.View;

import com.vk.core.serialize.Serializer;
import com.vk.imageloader.view.VKImageView;

import sova.api.Document;

/**
 * A document attached to a post or message ("doc" in the API's attachments): a file with its
 * extension and size, and for images and gifs a preview (thumb) and a video preview.
 */
public class DocumentAttachment extends Attachment {
    public static final Serializer.Creator<DocumentAttachment> CREATOR = new Serializer.CreatorAdapter<DocumentAttachment>() {
        @Override
        public DocumentAttachment createFromSerializer(Serializer s) {
            return new DocumentAttachment(s);
        }

        @Override
        public DocumentAttachment[] newArray(int size) {
            return new DocumentAttachment[size];
        }
    };

    public String url;
    public String title;
    public int id;
    public String extension;
    public long size;
    public int ownerId;
    public String access_key;
    public String thumb;
    public int width;
    public int height;
    public String videoPreview;
    /** The document's kind (Document.type: the documents screen's tab type). */
    public int type;
    /** When it was saved (seconds), as Document.date. */
    public int date;
    /** Where the inline gif has played to (ms): the viewer starts there. */
    private int startPosition;

    public DocumentAttachment(String url, String title, int id, String extension, long size, int ownerId, String accessKey,
                              String thumb, int width, int height, String videoPreview) {
        this.url = url;
        this.title = title;
        this.id = id;
        this.extension = extension;
        this.size = size;
        this.ownerId = ownerId;
        this.access_key = accessKey;
        this.thumb = thumb;
        this.width = width;
        this.height = height;
        this.videoPreview = videoPreview;
    }

    public DocumentAttachment(Document doc) {
        this(doc.url, doc.title, doc.id, doc.ext, doc.size, doc.ownerId, doc.accessKey, doc.previewUrl, doc.width, doc.height, doc.videoUrl);
        type = doc.type;
        date = doc.date;
    }

    public DocumentAttachment(Serializer s) {
        this(s.readString(), s.readString(), s.readInt(), s.readString(), s.readLong(), s.readInt(), s.readString(),
                s.readString(), s.readInt(), s.readInt(), s.readString());
        type = s.readInt();
        startPosition = s.readInt();
        date = s.readInt();
    }

    /**
     * The document's preview (a GIF's still, its thumb) in a box of the given width/height ratio; reuse is
     * filled again when it is such a preview.
     */
    public View createScaledView(Context context, View reuse, float ratio) {
        VKImageView view = reuse instanceof VKImageView ? (VKImageView) reuse : new VKImageView(context);
        view.setAspectRatio(ratio);
        view.load(thumb);
        return view;
    }

    public Document toDocument() {
        Document doc = new Document();
        doc.url = url;
        doc.title = title;
        doc.id = id;
        doc.ext = extension;
        doc.size = size;
        doc.ownerId = ownerId;
        doc.accessKey = access_key;
        doc.previewUrl = thumb;
        doc.width = width;
        doc.height = height;
        doc.videoUrl = videoPreview;
        doc.type = type;
        doc.date = date;
        return doc;
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeString(url);
        s.writeString(title);
        s.writeInt(id);
        s.writeString(extension);
        s.writeLong(size);
        s.writeInt(ownerId);
        s.writeString(access_key);
        s.writeString(thumb);
        s.writeInt(width);
        s.writeInt(height);
        s.writeString(videoPreview);
        s.writeInt(type);
        s.writeInt(startPosition);
        s.writeInt(date);
    }

    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    @Override
    public String toString() {
        return "doc" + ownerId + "_" + id;
    }
}
