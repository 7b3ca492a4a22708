/*
 * Holds a recorded voice message before upload, with its local file, its playback controls and its
 * upload task. The constructor and setUploadPriority both move the file to the path getLocalFile
 * gives for the owner and id, so the id is both the upload priority and part of the file's
 * location. play and setVolume share a lazily built AudioMsgTrack, which is dropped whenever the
 * id changes.
 */
package sova.x.attachments;

import android.content.Context;

import com.vk.core.serialize.Serializer;
import com.vk.im.ui.media.audiomsg.AudioMsgTrack;

import java.io.File;

import sova.x.auth.AuthSession;
import sova.app.media.audio.AudioMessageCommands;
import sova.x.upload.AudioMessageUploadTask;
import sova.x.upload.UploadTask;

public class PendingAudioMessageAttachment extends AudioMessageAttachment implements PinnedMessageMigration {
    public static final Serializer.Creator<PendingAudioMessageAttachment> CREATOR = new Serializer.CreatorAdapter<PendingAudioMessageAttachment>() {
        @Override
        public final PendingAudioMessageAttachment createFromSerializer(Serializer s) {
            return new PendingAudioMessageAttachment(s);
        }

        @Override
        public final PendingAudioMessageAttachment[] newArray(int x) {
            return new PendingAudioMessageAttachment[x];
        }
    };
    private AudioMsgTrack mAudioTrack;

    public PendingAudioMessageAttachment(String fileUri, String cacheFileName, int duration, int ownerId, int vkId, String accessKey, int localId, byte[] wave) {
        super(null, null, localId, wave, fileUri, cacheFileName, duration, ownerId, vkId, accessKey);
        prepareFile(ownerId, vkId);
    }

    public PendingAudioMessageAttachment(Serializer s) {
        super(s);
    }

    // Moves the recorded file to the location that belongs to the given ids
    private void prepareFile(int ownerId, int vkId) {
        File newFile = getLocalFile(ownerId, vkId);
        // If the rename fails, for instance because the source file is missing, url keeps its old
        // path and later playback and upload still use it.
        if (new File(url).renameTo(newFile)) {
            url = newFile.getAbsolutePath();
        }
    }

    @Override
    public final int getUploadPriority() {
        return id;
    }

    @Override
    public final void setUploadPriority(int priority) {
        id = priority;
        // The new id is passed so that the file moves to the location that matches it.
        prepareFile(ownerId, id);
        // Clearing the cached track makes the next play or setVolume build a track with the new id
        // and url.
        this.mAudioTrack = null;
    }

    public final boolean deleteFile() {
        // Returns false without deleting when the file is missing; otherwise returns the result of
        // the delete.
        return new File(url).exists() && new File(url).delete();
    }

    private AudioMsgTrack getAudioTrack() {
        // The track is built from the id and url at that moment. A later setUploadPriority
        // changes id and url and clears this cached track so it is built again.
        if (this.mAudioTrack == null) {
            this.mAudioTrack = new AudioMsgTrack(id, 0, ownerId, url, "", getDuration());
        }
        return this.mAudioTrack;
    }

    public final void setVolume(Float volume) {
        // Unboxing a null Float would throw a NullPointerException, so callers must pass a value.
        getAudioTrack().setVolume(volume.floatValue());
    }

    @Override
    public final void play() {
        // Plays the cached track, so volume set through setVolume on that same track carries over.
        AudioMessageCommands.playTrack(getAudioTrack(), "play from pending audio");
    }

    @Override
    public final void stop() {
        AudioMessageCommands.stop();
    }

    @Override
    public final void pause() {
        AudioMessageCommands.pause();
    }

    @Override
    public final UploadTask createUploadTask(Context context) {
        // The uploader is the current session user, not ownerId, and the task reads url at call
        // time, so it includes any rename done by prepareFile.
        AudioMessageUploadTask task = new AudioMessageUploadTask(context, url, getDuration(), AuthSession.getCurrent().getUserId());
        task.setUploadId(id);
        return task;
    }
}
