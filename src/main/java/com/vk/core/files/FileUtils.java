/*
 * Gives the app's storage folders, creating them on the way, and names new photo, video, temporary
 * and cache files in them without creating the files. Byte copying goes through StreamUtils.copy,
 * which FileUtils.copy and unzip call with no length and no listener. delete and clearDir call
 * each other to remove a folder tree from the bottom up. The folders come from the application
 * context held in AppContextHolder.
 */
package com.vk.core.files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.vk.core.util.AppContextHolder;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's folders and the files it creates in them (photos, videos, temporary and cache files), and
 * helpers to copy, unzip and delete files.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Stream helpers. */
    public static final class StreamUtils {
        private StreamUtils() {
        }

        public interface ProgressListener {
            void onProgress(int progress);
        }

        /** Copies the stream; the listener hears the percentage of length copied so far. */
        public static void copy(InputStream in, OutputStream out, long length, ProgressListener listener) throws IOException {
            // Reads in 8192-byte chunks until read returns -1; progress is reported only when the
            // whole percentage changes, so a listener hears each value at most once.
            byte[] buffer = new byte[8192];
            long copied = 0;
            int lastProgress = -1;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                copied += read;
                if (listener != null && length > 0) {
                    // The product is taken in long arithmetic, so large lengths do not overflow.
                    // For example, length 20000 gives 40 after the first 8192 bytes, 81 after
                    // 16384 and 100 at 20000. A length of 0 or less turns reporting off, and a
                    // stream longer than length yields values above 100.
                    int progress = (int) (copied * 100 / length);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        listener.onProgress(progress);
                    }
                }
            }
            out.flush();
        }

        public static void closeQuietly(Closeable c) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ignored) {
                    // nothing to do
                }
            }
        }
    }

    private static Context context() {
        return AppContextHolder.appContext;
    }

    /** The app's own folder on external storage, or its internal files folder without one. */
    public static File getAppDir() {
        // getExternalFilesDir returns null when external storage is not available, hence the
        // fallback to internal storage.
        File dir = context().getExternalFilesDir(null);
        if (dir == null) {
            dir = context().getFilesDir();
        }
        dir.mkdirs();
        return dir;
    }

    /** A folder no media scanner looks into (logs and the like). */
    public static File getHiddenDir() {
        return getSubDir(context().getFilesDir(), ".hidden");
    }

    public static File getSubDir(File parent, String name) {
        File dir = new File(parent, name);
        dir.mkdirs();
        return dir;
    }

    public static File getCacheFile(String name) {
        return new File(context().getCacheDir(), name);
    }

    /**
     * Only a path in the cache folder is returned; nothing is created on disk.
     */
    public static File createTempFile() {
        return getCacheFile("temp_" + System.nanoTime());
    }

    public static File createTempImageFile() {
        return getCacheFile("temp_" + System.nanoTime() + ".jpg");
    }

    /**
     * Names use the millisecond clock, so two calls within one millisecond return the same path;
     * the photos folder is created, the file is not.
     */
    public static File createImageFile() {
        return new File(getSubDir(getAppDir(), "photos"), "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    public static File newImageFile() {
        return createImageFile();
    }

    public static File createPhotoFile() {
        return createImageFile();
    }

    public static File createCameraFile() {
        return createImageFile();
    }

    public static File createVideoFile() {
        return new File(getSubDir(getAppDir(), "videos"), "VID_" + System.currentTimeMillis() + ".mp4");
    }

    public static File newVideoFile() {
        return createVideoFile();
    }

    public static String createVideoPath() {
        return createVideoFile().getAbsolutePath();
    }

    public static Uri toUri(File file) {
        return Uri.fromFile(file);
    }

    public static Uri getUri(File file) {
        return toUri(file);
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** The file path of a file or media store URI, or null. */
    public static String getPath(Uri uri) {
        return resolveUri(context(), uri);
    }

    /**
     * A file URI gives its path directly. Any other URI is asked for the media store DATA column,
     * and a null cursor, an empty result or any exception gives null.
     */
    public static String resolveUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
            // not a media store URI
        }
        return null;
    }

    public static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            StreamUtils.copy(in, out, 0, null);
        }
    }

    /** Extracts the archive into the folder. */
    public static void unzip(File zip, File dir) throws IOException {
        dir.mkdirs();
        // The trailing separator makes the prefix test exact. With root /data/out/, an entry ../x
        // resolves to /data/x and is rejected, and a sibling folder /data/out2 cannot pass as
        // inside.
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // An entry can arrive without a separate entry for its folder, so the parent
                    // is made before writing.
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        // Reads from a ZipInputStream end at the end of the current entry, so this
                        // copies one entry only. Only the output is closed here; the archive
                        // stream stays open for the next entry.
                        StreamUtils.copy(in, os, 0, null);
                    }
                }
            }
        }
    }

    /** Deletes the file, or the folder with everything in it. */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // File.delete removes only empty folders, so the contents go first; clearDir calls back
        // into delete, which walks the tree depth first.
        clearDir(file);
        return file.delete();
    }

    public static boolean deleteFile(File file) {
        return delete(file);
    }

    public static boolean deleteDir(File dir) {
        return delete(dir);
    }

    /** Deletes what the folder holds and keeps the folder. */
    public static void clearDir(File dir) {
        // listFiles returns null for a plain file or on an I/O error, so nothing is deleted here
        // in those cases.
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
    }
}
