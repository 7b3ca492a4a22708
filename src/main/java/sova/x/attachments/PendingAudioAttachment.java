/*
 * Wraps a music track that has not been uploaded yet and builds the upload task for its local
 * file. The track's uploadId serves both as the upload priority and as the id that each new task
 * carries, so setUploadPriority changes what later createUploadTask calls attach.
 */
package sova.x.attachments;

import android.content.Context;

import com.vk.core.serialize.Serializer;

import sova.x.audio.MusicTrack;
import sova.x.upload.AudioUploadTask;
import sova.x.upload.UploadTask;

public class PendingAudioAttachment extends AudioAttachment implements PinnedMessageMigration {
    public static final Serializer.Creator<PendingAudioAttachment> CREATOR = new Serializer.CreatorAdapter<PendingAudioAttachment>() {
        @Override
        public final PendingAudioAttachment createFromSerializer(Serializer s) {
            return new PendingAudioAttachment(s);
        }

        @Override
        public final PendingAudioAttachment[] newArray(int x) {
            return new PendingAudioAttachment[x];
        }
    };

    public PendingAudioAttachment(MusicTrack track) {
        super(track);
    }

    public PendingAudioAttachment(Serializer source) {
        super(source);
    }

    @Override
    public final UploadTask createUploadTask(Context context) {
        // Each call builds a new task from the track's file path at that moment.
        AudioUploadTask task = new AudioUploadTask(context, musicTrack.filePath);
        task.setUploadId(musicTrack.uploadId);
        return task;
    }

    @Override
    public final int getUploadPriority() {
        return musicTrack.uploadId;
    }

    @Override
    public final void setUploadPriority(int priority) {
        musicTrack.uploadId = priority;
    }
}
