package sova.x.attachments;

import android.util.SparseArray;

import com.vk.dto.newsfeed.Owner;
import com.vk.dto.photo.Photo;
import com.vk.dto.stories.model.StoryEntry;
import com.vk.music.dto.Playlist;

import org.json.JSONObject;

import com.vk.core.util.AppContextHolder;

import java.util.ArrayList;
import java.util.List;

import sova.api.Document;
import sova.api.VideoFile;
import sova.x.NewsEntry;
import sova.x.R;
import sova.x.audio.MusicTrack;

/**
 * Turns one item of the API's "attachments" array ({"type": t, t: {...}}) into its Attachment.
 */
public class AttachmentParser {

    /**
     * The attachment of the item, or null for a type this build has no class for (the caller
     * leaves it out). owners holds the answer's profiles and groups (the author of a shared post).
     */
    public static Attachment parse(JSONObject att, SparseArray<Owner> owners) {
        String type = att.optString("type");
        JSONObject o = att.optJSONObject(type);
        if (o == null) {
            return null;
        }
        switch (type) {
            case "photo":
                return new PhotoAttachment(new Photo(o));
            case "audio":
                return new AudioAttachment(new MusicTrack(o));
            case "video":
                return new VideoAttachment(new VideoFile(o));
            case "doc":
                return new DocumentAttachment(new Document(o));
            case "wall":
                return new PostAttachment(new NewsEntry(o, null, owners));
            case "poll":
                return new PollAttachment(o);
            case "story":
                return new StoryAttachment(new StoryEntry(o));
            case "audio_playlist":
                return new AudioPlaylistAttachment(new Playlist(o));
            case "album":
                return new AlbumAttachment(o);
            case "note":
                return new NoteAttachment(o.optString("title"), o.optInt("owner_id"), o.optInt("id"));
            default:
                return null;
        }
    }

    /**
     * The attachments in a few words, as a comment's preview tells them: "Photo", "3 photos", or "2 attachments" for
     * several kinds.
     */
    public static String describe(List<? extends Attachment> attachments) {
        int kind = 0;
        for (Attachment a : attachments) {
            int k = a instanceof PhotoAttachment ? R.plurals.vkim_msg_attach_photo
                    : a instanceof VideoAttachment ? R.plurals.vkim_msg_attach_video
                    : a instanceof AudioAttachment ? R.plurals.vkim_msg_attach_audio
                    : a instanceof DocumentAttachment ? R.plurals.vkim_msg_attach_doc
                    : a instanceof StickerAttachment ? R.plurals.vkim_msg_attach_sticker
                    : a instanceof PollAttachment ? R.plurals.vkim_msg_attach_poll
                    : a instanceof LinkAttachment ? R.plurals.vkim_msg_attach_link
                    : a instanceof PostAttachment ? R.plurals.vkim_msg_attach_wall
                    : R.plurals.vkim_msg_attach_mixed;
            kind = kind == 0 || kind == k ? k : R.plurals.vkim_msg_attach_mixed;
        }
        int n = attachments.size();
        return kind == 0 ? "" : AppContextHolder.appContext.getResources().getQuantityString(kind, n, n);
    }

    /**
     * Sizes the image attachments (photos, albums: DialogMigration) of a post, in their order, into rows of up to three
     * that fill the content width (NewsEntry.getContentWidth()): the images of a row share one height, each as wide as
     * its aspect ratio gives (4:3 when unknown). A row is at most as high as the width and a lone image takes the whole
     * width.
     */
    public static void arrange(List<? extends Attachment> attachments) {
        ArrayList<DialogMigration> images = new ArrayList<>();
        for (Attachment a : attachments) {
            if (a instanceof DialogMigration) {
                images.add((DialogMigration) a);
            }
        }
        int width = NewsEntry.getContentWidth();
        for (int start = 0; start < images.size(); start += 3) {
            List<DialogMigration> row = images.subList(start, Math.min(images.size(), start + 3));
            float ratios = 0;
            for (DialogMigration image : row) {
                ratios += ratio(image);
            }
            float height = Math.min(width, width / ratios);
            int left = width;
            for (int i = 0; i < row.size(); i++) {
                // the last image takes what is left, so that rounding never pushes it into a row of its own
                int w = i == row.size() - 1 ? left : Math.round(width * ratio(row.get(i)) / ratios);
                left -= w;
                row.get(i).setSize(w, height, row.size() == 1, false);
            }
        }
    }

    private static float ratio(DialogMigration image) {
        return image.getAspectRatio() > 0 ? image.getAspectRatio() : 4f / 3f;
    }
}
