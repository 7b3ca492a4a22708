/*
 * Wraps one Playlist as an attachment: serializeTo writes only the playlist, and CREATOR reads it
 * back with Playlist.CREATOR and passes it to the constructor.
 */
package sova.x.attachments;

import com.vk.core.serialize.Serializer;
import com.vk.music.dto.Playlist;

/**
 * A music playlist attached to a post or message ("audio_playlist" in the API's attachments).
 */
public class AudioPlaylistAttachment extends Attachment {
    public static final Serializer.Creator<AudioPlaylistAttachment> CREATOR = new Serializer.CreatorAdapter<AudioPlaylistAttachment>() {
        @Override
        public AudioPlaylistAttachment createFromSerializer(Serializer s) {
            return new AudioPlaylistAttachment(s.<Playlist>readStreamParcelable(Playlist.CREATOR));
        }

        @Override
        public AudioPlaylistAttachment[] newArray(int size) {
            return new AudioPlaylistAttachment[size];
        }
    };

    /**
     * Set once, by the constructor; toString reads its ownerId and id.
     */
    public final Playlist playlist;

    public AudioPlaylistAttachment(Playlist playlist) {
        this.playlist = playlist;
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeStreamParcelable(playlist);
    }

    @Override
    public String toString() {
        // Builds the API's id form: for example, ownerId 5 and id 3 give audio_playlist5_3.
        return "audio_playlist" + playlist.ownerId + "_" + playlist.id;
    }
}
