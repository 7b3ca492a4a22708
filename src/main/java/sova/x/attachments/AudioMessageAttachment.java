/*
 * Holds a voice message's links, waveform, length and ids, and passes play, stop and pause on to
 * AudioMessageCommands. serializeTo writes every field in a fixed order, and the Serializer
 * constructor reads them back in that same order. play builds a fresh AudioMsgTrack from the
 * fields on each call, so the player holds the playback state, not this object.
 */
package sova.x.attachments;

import com.vk.core.serialize.Serializer;
import com.vk.core.util.AppContextHolder;
import com.vk.im.ui.media.audiomsg.AudioMsgTrack;

import java.io.File;

import sova.app.media.audio.AudioMessageCommands;

/**
 * A voice message: a document with the recording's links (mp3, ogg), its waveform and length. url is
 * the recording on this device, when there is one; play/stop/pause go to the voice message player.
 */
public class AudioMessageAttachment extends Attachment {
    public static final Serializer.Creator<AudioMessageAttachment> CREATOR = new Serializer.CreatorAdapter<AudioMessageAttachment>() {
        @Override
        public AudioMessageAttachment createFromSerializer(Serializer s) {
            return new AudioMessageAttachment(s);
        }

        @Override
        public AudioMessageAttachment[] newArray(int size) {
            return new AudioMessageAttachment[size];
        }
    };

    public String linkMp3;
    public String linkOgg;
    public byte[] waveform;
    public String url;
    public String cacheFileName;
    public int duration;
    public int ownerId;
    public int id;
    public String accessKey;

    public AudioMessageAttachment(String linkMp3, String linkOgg, int localId, byte[] waveform, String url, String cacheFileName,
                                  int duration, int ownerId, int id, String accessKey) {
        this.linkMp3 = linkMp3;
        this.linkOgg = linkOgg;
        this.localId = localId;
        this.waveform = waveform;
        this.url = url;
        this.cacheFileName = cacheFileName;
        this.duration = duration;
        this.ownerId = ownerId;
        this.id = id;
        this.accessKey = accessKey;
    }

    public AudioMessageAttachment(Serializer s) {
        // Java evaluates arguments left to right, so these reads run in the constructor's
        // parameter order, which is the order serializeTo writes in. A field added to one must be
        // added at the same place in the other, or every later value shifts.
        this(s.readString(), s.readString(), s.readInt(), s.readByteArray(), s.readString(), s.readString(), s.readInt(),
                s.readInt(), s.readInt(), s.readString());
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeString(linkMp3);
        s.writeString(linkOgg);
        s.writeInt(localId);
        s.writeByteArray(waveform);
        s.writeString(url);
        s.writeString(cacheFileName);
        s.writeInt(duration);
        s.writeInt(ownerId);
        s.writeInt(id);
        s.writeString(accessKey);
    }

    public int getDuration() {
        return duration;
    }

    public byte[] getWaveform() {
        return waveform;
    }

    /** Where the recording of message id of ownerId is kept on this device. */
    protected File getLocalFile(int ownerId, int id) {
        // The result has the form cacheDir/audio_messages/ownerId_id.ogg; for example, owner 5 and
        // message 9 give 5_9.ogg. mkdirs creates the folder when it is missing; the file itself is
        // not created here.
        File dir = new File(AppContextHolder.appContext.getCacheDir(), "audio_messages");
        dir.mkdirs();
        return new File(dir, ownerId + "_" + id + ".ogg");
    }

    public void play() {
        // A null url or linkMp3 is passed to the track as an empty string. The second argument is
        // a fixed text naming where playback was started.
        AudioMessageCommands.playTrack(new AudioMsgTrack(localId, id, ownerId, url == null ? "" : url,
                linkMp3 == null ? "" : linkMp3, duration), "play from attachment");
    }

    public void stop() {
        AudioMessageCommands.stop();
    }

    public void pause() {
        AudioMessageCommands.pause();
    }

    @Override
    public String toString() {
        // The access key is appended only when it is not null: owner 5, id 9 and key ab give
        // doc5_9_ab, and with no key they give doc5_9.
        return "doc" + ownerId + "_" + id + (accessKey != null ? "_" + accessKey : "");
    }
}
