/*
 * Keeps the saved tracks as one in-memory list behind synchronized methods, filled from the file
 * by load() when first needed. save, remove and retain change that list and then call write(),
 * which rewrites the whole file. The file holds a count, then for each track its save time, its
 * byte length and its serialized bytes.
 */
package sova.x.audio.player;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.vk.core.serialize.Serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import sova.x.audio.MusicTrack;

/**
 * The tracks saved on the device, newest first, kept in the app's file "saved_tracks" (each track as
 * its serialized bytes with the time it was saved). Read on first use; every change is written back.
 */
public final class SavedTracks {

    private static final String TAG = "SavedTracks";
    private static final String FILE = "saved_tracks";

    private static SavedTracks instance;
    private final File file;
    /**
     * Null until load() runs; after that it is the one list every method reads and changes, even
     * when loading stopped part way.
     */
    private ArrayList<SavedTrack> tracks;

    /** The app's one list of saved tracks. */
    public static synchronized SavedTracks get(@NonNull Context context) {
        if (instance == null) {
            // Only the application context is kept, so the shared instance holds no shorter-lived
            // context.
            instance = new SavedTracks(context.getApplicationContext());
        }
        return instance;
    }

    public SavedTracks(@NonNull Context context) {
        file = new File(context.getFilesDir(), FILE);
    }

    @NonNull
    public synchronized List<SavedTrack> getTracks() {
        return new ArrayList<>(load());
    }

    public synchronized boolean contains(String id) {
        for (SavedTrack track : load()) {
            if (track.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Saves the tracks not saved yet, at the top of the list (first) or at its end. */
    public synchronized void save(@NonNull List<? extends MusicTrack> newTracks, boolean first) {
        List<SavedTrack> added = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (MusicTrack track : newTracks) {
            // This checks the stored list only; all tracks of one call share the same save time.
            if (!contains(track.getId())) {
                added.add(new SavedTrack(track, now));
            }
        }
        if (added.isEmpty()) {
            return;
        }
        // Example: with [a, b] stored and [c] added, first gives [c, a, b], else [a, b, c].
        load().addAll(first ? 0 : load().size(), added);
        write();
    }

    public synchronized void remove(@NonNull String[] ids) {
        Set<String> set = new HashSet<>(Arrays.asList(ids));
        if (removeIf(set, true)) {
            write();
        }
    }

    /** Keeps only the tracks with these ids (none: all are removed). */
    public synchronized void retain(@NonNull String[] ids) {
        Set<String> set = new HashSet<>(Arrays.asList(ids));
        if (removeIf(set, false)) {
            write();
        }
    }

    /**
     * Drops each track whose id is in ids when inSet is true, or not in ids when it is false; with
     * ids {a} and tracks [a, b], remove leaves [b] and retain leaves [a]. The result tells the
     * callers whether to write.
     */
    private boolean removeIf(Set<String> ids, boolean inSet) {
        boolean changed = false;
        for (Iterator<SavedTrack> it = load().iterator(); it.hasNext(); ) {
            if (ids.contains(it.next().getId()) == inSet) {
                it.remove();
                changed = true;
            }
        }
        return changed;
    }

    private ArrayList<SavedTrack> load() {
        if (tracks == null) {
            tracks = new ArrayList<>();
            if (file.exists()) {
                // If this read fails part way, the tracks read so far stay the list and the file
                // is not read again; the next write replaces the file with that list.
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    int count = in.readInt();
                    for (int i = 0; i < count; i++) {
                        long savedTime = in.readLong();
                        byte[] bytes = new byte[in.readInt()];
                        // The bytes are read in full before they are decoded, so a track that
                        // can't be decoded is skipped and the next one is still read from the
                        // right place.
                        in.readFully(bytes);
                        MusicTrack track;
                        try {
                            track = Serializer.deserialize(bytes, MusicTrack.class.getClassLoader());
                        } catch (RuntimeException e) {
                            Log.w(TAG, "can't read a saved track", e);
                            continue;
                        }
                        tracks.add(new SavedTrack(track, savedTime));
                    }
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "can't read the saved tracks", e);
                }
            }
        }
        return tracks;
    }

    private void write() {
        // Written to a side file and renamed over the real one, so a failed write leaves the
        // previous file whole; if the rename fails, the list in memory is ahead of the file.
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeInt(tracks.size());
            for (SavedTrack track : tracks) {
                out.writeLong(track.savedTime);
                // Copied to a plain MusicTrack, the type load() reads back; the save time is
                // stored beside it as its own long.
                byte[] bytes = Serializer.serialize(new MusicTrack(track));
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        } catch (IOException e) {
            Log.w(TAG, "can't write the saved tracks", e);
            return;
        }
        if (!tmp.renameTo(file)) {
            Log.w(TAG, "can't replace the saved tracks");
        }
    }
}
