package sova.x.attachments;

import com.vk.core.serialize.Serializer;

import sova.x.audio.MusicTrack;

/**
 * A track attached to a post or message ("audio" in the API's attachments).
 */
public class AudioAttachment extends Attachment {
    public static final Serializer.Creator<AudioAttachment> CREATOR = new Serializer.CreatorAdapter<AudioAttachment>() {
        @Override
        public AudioAttachment createFromSerializer(Serializer s) {
            return new AudioAttachment(s);
        }

        @Override
        public AudioAttachment[] newArray(int size) {
            return new AudioAttachment[size];
        }
    };

    public final MusicTrack musicTrack;

    public AudioAttachment(MusicTrack track) {
        this.musicTrack = track;
    }

    public AudioAttachment(Serializer s) {
        this(s.<MusicTrack>readStreamParcelable(MusicTrack.CREATOR));
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeStreamParcelable(musicTrack);
    }

    @Override
    public String toString() {
        return "audio" + musicTrack.ownerId + "_" + musicTrack.id;
    }
}
