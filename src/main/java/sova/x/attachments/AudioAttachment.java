/*
 * Wraps one MusicTrack as an attachment: serializeTo writes only the track, and CREATOR reads it
 * back through the Serializer constructor. Because of this, referrer and interact do not survive a
 * round trip. They must be set again with setReferrer on each rebuilt copy.
 */
package sova.x.attachments;

import android.content.Context;
import android.view.View;

import sova.x.AudioPlayerBlock;
import sova.x.data.PostInteract;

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
    // where it is shown (a post, comments), for the player's statistics
    private transient String referrer;
    private transient PostInteract interact;

    public AudioAttachment(MusicTrack track) {
        this.musicTrack = track;
    }

    public AudioAttachment(Serializer s) {
        // Reads exactly the one parcelable that serializeTo writes, so the two must change
        // together.
        this(s.<MusicTrack>readStreamParcelable(MusicTrack.CREATOR));
    }

    public void setReferrer(String referrer, PostInteract interact) {
        this.referrer = referrer;
        this.interact = interact;
    }

    /** The track's row, which plays it. */
    @Override
    public View createView(Context context) {
        return new AudioPlayerBlock(context, musicTrack);
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeStreamParcelable(musicTrack);
    }

    @Override
    public String toString() {
        // Builds the API's id form: for example, ownerId 5 and id 7 give audio5_7.
        return "audio" + musicTrack.ownerId + "_" + musicTrack.id;
    }
}
