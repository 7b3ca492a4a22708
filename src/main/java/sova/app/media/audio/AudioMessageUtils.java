package sova.app.media.audio;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import sova.x.attachments.PendingAudioMessageAttachment;

/**
 * The voice messages recorded in each chat and not sent yet, by the chat's peer id.
 */
public final class AudioMessageUtils {

    private static final AudioMessageUtils instance = new AudioMessageUtils();

    private final SparseArray<PendingAudioMessageAttachment> pending = new SparseArray<>();

    public static AudioMessageUtils getInstance() {
        return instance;
    }

    @Nullable
    public synchronized PendingAudioMessageAttachment getPendingAttachment(int peerId) {
        return pending.get(peerId);
    }
}
