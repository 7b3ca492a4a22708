package sova.x.audio.player;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps the audio cache folder tidy: a cache file without its ".info" (or an info without its file) is dropped, and
 * when space runs short the least recently written tracks go.
 */
public final class CacheSpaceManager {
    /** What the cache keeps free on its disk: 20 MiB. */
    private static final long MIN_FREE = 20 * 1024 * 1024;

    private CacheSpaceManager() {
    }

    /** Deletes the halves of cache entries whose other half is gone. */
    public static void cleanUp(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            File other = name.endsWith(".info") ? new File(dir, name.substring(0, name.length() - 5)) : new File(dir, name + ".info");
            if (!other.exists()) {
                files[i].delete();
            }
        }
    }

    /** Deletes cached tracks, the oldest first, until 20 MiB are free on the folder's disk or none is left. */
    public static void freeSpace(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            if (dir.getUsableSpace() >= MIN_FREE) {
                return;
            }
            if (!file.getName().endsWith(".info")) {
                file.delete();
                new File(dir, file.getName() + ".info").delete();
            }
        }
    }
}
