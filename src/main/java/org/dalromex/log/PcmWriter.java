/*
 * Dumps raw PCM bytes to a file on a background thread, so callers of write never wait on disk
 * I/O. write copies each chunk into a free buffer of pendingBuffers under lock and wakes the
 * thread. run moves those chunks into writingBuffers under the same lock, then writes and flushes
 * them outside it. Buffers are reused through their free flag and never removed, so both lists
 * only grow. stop sets the stopped flag, waits for the thread to write what is still queued and
 * exit, then closes the file.
 */
package org.dalromex.log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class PcmWriter implements Runnable {
    /**
     * Callers of write share pendingBuffers, which lock guards; only the writer thread touches
     * writingBuffers.
     */
    private final List<PcmBuffer>   pendingBuffers = new ArrayList<>(),
                                    writingBuffers = new ArrayList<>();
    private final Object            lock = new Object();
    private Thread                  thread;
    private FileOutputStream        output;
    /**
     * Total of bytes accepted by write; only stop resets it, so the cap in write counts everything
     * accepted since start, not just bytes still queued.
     */
    private int                     pendingBytes;
    int                             bytesWritten;
    private volatile boolean        stopped;
    private volatile boolean        failed;
    private String                  path;

    PcmWriter(final String path) {
        this.path = path;
        thread = new Thread(this, "PcmWriter.Thread this=" + this);
        thread.start();
        stopped = false;
    }

    @Override
    public final void run() {
        try {
            try {
                // The file is opened on the writer thread, so write refuses data until output is
                // set; if opening fails the thread ends and output stays null.
                output = new FileOutputStream(path);
            } catch (FileNotFoundException e) {
                VoipLogger.log("pcm_writer", "failed to open file " + path + ", err=" + e.getMessage());
                return;
            }
            while (true) {
                synchronized (lock) {
                    if (!hasPendingBuffer(pendingBuffers)) {
                        if (stopped) {
                            break;
                        }
                        // A wake from stop with nothing queued runs the copy and write steps with
                        // no effect, then the loop re-checks and breaks.
                        lock.wait(); // no data to write, wait until write again
                    }
                    // copy pending buffers into writing buffers
                    for (PcmBuffer buffer : pendingBuffers) {
                        if (!buffer.isFree()) {
                            PcmBuffer swp = findFreeBuffer(writingBuffers);
                            swp.copyFrom(buffer);
                            // Releasing the pending buffer lets write refill it while this thread
                            // writes from its own copy.
                            buffer.release();
                        }
                    }
                }
                // write
                Iterator<PcmBuffer> iterator = writingBuffers.iterator();
                int written = 0;
                while (iterator.hasNext()) {
                    PcmBuffer buffer = iterator.next();
                    if (!buffer.isFree()) {
                        byte[] data = buffer.getData();
                        // Uses the valid length, because the backing array may be larger from an
                        // earlier fill.
                        written += buffer.length;
                        output.write(data, 0, buffer.length);
                        output.flush();
                        buffer.release();
                    }
                }
                bytesWritten += written;
                VoipLogger.log("pcm_writer", "bytes written =" + bytesWritten);
            }
        } catch (Exception e) {
            // Once failed is set, every later write call returns false.
            failed = true;
            e.printStackTrace();
        }
    }

    final boolean write(final byte[] data, final int dataBytesAmount) {
        // Example: with pendingBytes at 1535000, a 1000-byte chunk reaches exactly 1536000 and is
        // accepted; one more byte is then refused.
        boolean canWrite = pendingBytes + dataBytesAmount <= 1536000 && output != null && !failed;
        if (canWrite) {
            synchronized (lock) {
                findFreeBuffer(pendingBuffers).fill(data, dataBytesAmount);
                pendingBytes += dataBytesAmount;
                VoipLogger.log("pcm_writer", "dumped " + pendingBytes + " bytes");
                lock.notify();
            }
        }
        return canWrite;
    }

    /**
     * Returns the first free buffer, or appends a new one when every buffer is in use.
     */
    private static PcmBuffer findFreeBuffer(List<PcmBuffer> buffers) {
        PcmBuffer buffer = null;
        for (PcmBuffer b : buffers) {
            if (b.isFree()) {
                buffer = b;
                break;
            }
        }
        if (buffer == null) {
            buffer = new PcmBuffer();
            buffers.add(buffer);
        }
        return buffer;
    }

    private static boolean hasPendingBuffer(List<PcmBuffer> buffers) {
        for (PcmBuffer buffer : buffers) {
            if (!buffer.isFree()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Setting stopped under lock makes the thread write any queued chunks and then exit instead of
     * waiting again.
     */
    public final void stop() {
        synchronized (lock) {
            lock.notify();
            stopped = true;
            pendingBytes = 0;
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            VoipLogger.log("pcm_writer", e.getMessage());
        }
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final class PcmBuffer {
        private byte[]  data;
        private int     length;
        private boolean free = true;

        final boolean isFree() {
            return free;
        }

        /**
         * Reallocates only when limit exceeds the current array; filling 512 bytes after 1024
         * keeps the 1024-byte array and sets length to 512.
         */
        final void fill(final byte[] data, final int limit) {
            if (this.data == null || limit > this.data.length) {
                this.data = new byte[limit];
            }
            System.arraycopy(data, 0, this.data, 0, limit);
            length = limit;
            free = false;
        }

        final void copyFrom(final PcmBuffer pcmBuffer) {
            if (pcmBuffer.free) {
                return;
            }
            // Copies only the last fill length, not the whole backing array.
            fill(pcmBuffer.data, pcmBuffer.length);
        }

        final void release() {
            free = true;
        }

        final byte[] getData() {
            return data;
        }
    }
}
