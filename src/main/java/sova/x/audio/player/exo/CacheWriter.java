/*
 * Copies the bytes of an HTTP stream into a per-track cache file as they are read. start() takes
 * the "mid" parameter, locks the cache file path, opens or preallocates the file with a CacheInfo
 * sidecar, and places a buffered stream at the request offset. write2() transforms and writes each
 * chunk, records its span and saves the info when the expected length is reached. stop() closes
 * the stream, saves the info and releases the lock. Calls go start, any number of write2, then
 * stop; if start leaves the writer disabled, the other two do nothing.
 */
package sova.x.audio.player.exo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.vk.analytics.eventtracking.VkTracker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import sova.x.audio.AudioFacade;
import sova.x.audio.player.CacheSpaceManager;
import sova.x.audio.player.b.CacheInfo;
import sova.x.audio.player.b.PathLock;
import sova.x.audio.utils.ArtworkSize;
import sova.app.utils.ActivityUtils;
import sova.app.utils.L;

public final class CacheWriter {
    private boolean enabled = false;
    private BufferedOutputStream output;
    private CacheInfo info;
    /**
     * Expected byte count passed to start(), compared against position to detect the final chunk.
     */
    private long length;
    /**
     * File offset of the next byte to write; it advances with every chunk handed to write2.
     */
    private long position = 0;
    @Nullable
    private PathLock fileLock;

    public synchronized void start(DataSpec dataSpec, long length) {
        String mid = dataSpec.uri.getQueryParameter("mid");
        // With no "mid", or the literal text "null", there is no cache file to write.
        if (mid == null || "null".equals(mid)) {
            enabled = false;
            return;
        }
        enabled = true;

        this.length = length;
        // Writing starts at the request position, so offsets in the cache file match offsets in
        // the stream.
        this.position = dataSpec.position;

        File file = AudioFacade.getCacheFile(mid);
        // Held until stop(), so within this process only one writer at a time touches a given
        // cache file; start() blocks while another holds it, and an interrupt leaves it uncached.
        fileLock = PathLock.acquire(file);
        if (fileLock == null) {
            enabled = false;
            return;
        }
        // May be null when the file can't be opened or created; write2 then stores nothing, but
        // stop() still releases the lock.
        info = openOrCreate(file, length);

        try {
            // Mode "rws" makes each write reach storage synchronously; the 131072-byte buffer
            // batches small chunks into fewer such writes.
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rws");
            randomAccessFile.seek(position);
            output = new BufferedOutputStream(new RandomAccessOutputStream(randomAccessFile), 131072);
        } catch (final Exception e) {
            L.d(e);
        }
    }

    public final void write2(byte[] b, int off, int len) {
        if (!enabled) return;

        try {
            if (info != null) {
                // Works on a copy, so the transform does not change the bytes the caller returns
                // to the player.
                byte[] buffer = Arrays.copyOfRange(b, off, off + len);
                ArtworkSize.transformBytes(buffer, 0, len, position);
                output.write(buffer, 0, len);
                // Ends are recorded inclusive: 500 bytes at position 1000 add the span [1000,
                // 1499].
                info.ranges.add(position, position + len - 1);
                // When this chunk ends exactly at length, the data is flushed and the info saved
                // at once rather than waiting for stop().
                if (position + len == length) {
                    output.flush();
                    info.save();
                }
            }
        } catch (Exception e) {
            L.d(e);
        }

        // Advances even if the write failed or no info exists, so position stays aligned with the
        // stream.
        position += len;
    }

    public synchronized void stop() {
        if (!enabled) return;

        // Closing the RandomAccessOutputStream syncs and then closes the underlying file.
        ActivityUtils.closeQuietly(output);
        output = null;
        try {
            if (info != null) {
                info.save();
            }
        } catch (Exception e) {
            L.d(e);
        }
        if (fileLock != null) {
            // Releasing wakes any start() blocked on the same path.
            fileLock.release();
            fileLock = null;
        }
        enabled = false;
    }

    @Nullable
    private static CacheInfo openOrCreate(File file, long length) {
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
        if (file.exists()) {
            return openExisting(file);
        }
        if (preallocate(file, length)) {
            try {
                CacheInfo info = new CacheInfo(file);
                info.setContentLength(length);
                info.setContentType("");
                info.save();
                return info;
            } catch (final Exception e) {
                VkTracker.INSTANCE.logException(e);
            }
        }
        return null;
    }

    @Nullable
    private static CacheInfo openExisting(File file) {
        CacheInfo info = new CacheInfo(file);
        // If load() fails because the sidecar is missing or unreadable, the data file is deleted
        // and null is returned, so a later start() preallocates it again.
        boolean ok = file.exists();
        try {
            if (ok) {
                info.load();
            } else {
                info.clear();
            }
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            ok = false;
        }
        return ok ? info : null;
    }

    private static boolean preallocate(File file, long length) {
        try {
            CacheSpaceManager.cleanUp(file.getParentFile());
            // Requires free space of at least the larger of length and 20 MiB: a 5 MiB track needs
            // 20 MiB, a 50 MiB track 50 MiB. freeSpace() is a second attempt before giving up.
            if (file.getParentFile().getUsableSpace() < Math.max(length, 20 * 1024 * 1024)) {
                CacheSpaceManager.freeSpace(file.getParentFile());
                if (file.getParentFile().getUsableSpace() < Math.max(length, 20 * 1024 * 1024)) return false;
            }

            FileOutputStream output = new FileOutputStream(file);
            try {
                byte[] chunk = new byte[131072];
                // Writes zeros in 128 KiB chunks until length bytes exist; a length of 0 or less
                // leaves an empty file.
                while (length > 0) {
                    int rl = (int) Math.min(length, chunk.length);
                    output.write(chunk, 0, rl);
                    length -= rl;
                }
                output.flush();
            } finally {
                ArtworkSize.closeQuietly(output);
            }

            return true;
        } catch (final Exception e) {
            VkTracker.INSTANCE.logException(e);
            return false;
        }
    }

    /**
     * Adapts a RandomAccessFile to an OutputStream, so the buffered stream writes at the file's
     * current pointer; flush and close also sync the descriptor to storage.
     */
    private static final class RandomAccessOutputStream extends OutputStream {
        final RandomAccessFile file;

        RandomAccessOutputStream(RandomAccessFile file) {
            this.file = file;
        }

        @Override
        public final void write(@NonNull byte[] buffer) throws IOException {
            file.write(buffer);
        }

        @Override
        public final void write(@NonNull byte[] buffer, int offset, int count) throws IOException {
            file.write(buffer, offset, count);
        }

        @Override
        public final void flush() throws IOException {
            file.getFD().sync();
        }

        @Override
        public final void close() throws IOException {
            file.getFD().sync();
            file.close();
        }

        @Override
        public final void write(int oneByte) throws IOException {
            file.write(oneByte);
        }
    }
}
