package sova.app.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Files kept in one folder under a key, at most maxSize bytes in all: committing a new file drops the
 * least recently used ones beyond that. A file is written through an Editor (to a temporary file, moved
 * in place on commit), so a half-written file is never read.
 */
public class DiskCache {

    /** A committed file. */
    public static final class Entry {
        public final File file;

        Entry(File file) {
            this.file = file;
        }
    }

    /** Writes the file of a key; commit() puts it in the cache. */
    public final class Editor {
        private final File target;
        private final File temp;

        Editor(File target) {
            this.target = target;
            this.temp = new File(target.getPath() + ".tmp");
        }

        public OutputStream newOutputStream() throws IOException {
            dir.mkdirs();
            return new FileOutputStream(temp);
        }

        public Entry commit() {
            if (!temp.exists() || !temp.renameTo(target)) {
                temp.delete();
                return null;
            }
            target.setLastModified(System.currentTimeMillis());
            trim();
            return new Entry(target);
        }
    }

    private final File dir;
    private final long maxSize;

    public DiskCache(File dir, long maxSize) {
        this.dir = dir;
        this.maxSize = maxSize;
    }

    public long getMaxSize() {
        return maxSize;
    }

    /** The committed file of key (marked as just used), or null. */
    public Entry get(String key) {
        File f = new File(dir, key);
        if (!f.isFile()) return null;
        f.setLastModified(System.currentTimeMillis());
        return new Entry(f);
    }

    public Editor edit(String key) {
        return new Editor(new File(dir, key));
    }

    /** Marks the committed file of key as just used; false when there is none. */
    public boolean touch(String key) {
        File f = new File(dir, key);
        return f.isFile() && f.setLastModified(System.currentTimeMillis());
    }

    /** Drops the least recently used files until the rest fit in maxSize. */
    synchronized void trim() {
        File[] files = dir.listFiles();
        if (files == null) return;
        long total = 0;
        for (File f : files) {
            if (!f.getName().endsWith(".tmp")) total += f.length();
        }
        java.util.Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File f : files) {
            if (total <= maxSize) break;
            if (f.getName().endsWith(".tmp")) continue;
            total -= f.length();
            f.delete();
        }
    }
}
