package sova.x.attachments;

import android.util.SparseArray;

import com.vk.dto.newsfeed.Owner;
import com.vk.dto.photo.Photo;
import com.vk.dto.stories.model.StoryEntry;
import com.vk.music.dto.Playlist;

import org.json.JSONObject;

import sova.api.Document;
import sova.api.VideoFile;
import sova.x.NewsEntry;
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
            case "note":
                return new NoteAttachment(o.optString("title"), o.optInt("owner_id"), o.optInt("id"));
            default:
                return null;
        }
    }
}
