/*
 * Serves ExoPlayer reads from a local file. open() finds the path, seeks to the requested position
 * and works out how many bytes may be read; read() caps each read by that count and decrements it;
 * close() releases the file. The listener gets start, per-read and end events, the end only after
 * a successful open(). addTransferListener ignores its argument, so only the constructor's
 * listener is ever notified.
 */
package sova.x.audio.player.exo;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

import sova.x.audio.utils.ArtworkSize;

/**
 * ExoPlayer {@link DataSource} that reads a local file whose path is taken from the
 * "url" query parameter of the requested URI.
 * <p>
 * Bytes read are passed through {@link ArtworkSize#transformBytes} at their file offset.
 */
final class AudioFileDataSource implements DataSource {
    private final TransferListener listener;
    private DataSpec dataSpec;
    private RandomAccessFile file;
    private Uri uri;
    private long bytesRemaining;
    private boolean opened;

    /**
     * Constructs a new {@link AudioFileDataSource}.
     */
    public AudioFileDataSource() {
        // Leaves the listener null, so no transfer events are reported.
        this(null);
    }

    /**
     * @param listener optional listener for events.
     */
    AudioFileDataSource(TransferListener listener) {
        this.listener = listener;
    }

    @Override
    public final void addTransferListener(TransferListener transferListener) {
    }

    @Override
    public final long open(DataSpec dataSpec) throws FileDataSourceException {
        this.dataSpec = dataSpec;
        try {
            // The file location is the URI's "url" parameter, parsed again as a Uri whose path is
            // opened.
            uri = Uri.parse(dataSpec.uri.getQueryParameter("url"));
            file = new RandomAccessFile(uri.getPath(), "r");
            file.seek(dataSpec.position);
            // With no length given, the rest of the file is readable; a 1000-byte file opened at
            // 400 gives 600. A position past the end makes this negative and fails as
            // EOFException.
            bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? file.length() - dataSpec.position : dataSpec.length;
            if (bytesRemaining < 0) {
                throw new EOFException();
            }
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
        // Set only after every step above succeeds, so close() reports a transfer end only for an
        // opened source.
        opened = true;
        if (listener != null) {
            listener.onTransferStart(this, dataSpec, false);
        }
        return bytesRemaining;
    }

    @Override
    public final int read(byte[] buffer, int offset, int readLength) throws FileDataSourceException {
        // A zero-length request returns 0 before the end check; once bytesRemaining reaches zero,
        // every read reports end of input.
        if (readLength == 0) {
            return 0;
        } else if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        try {
            // Captured before reading, so transformBytes gets the file offset of the first byte
            // placed in the buffer.
            long prevPosition = file.getFilePointer();
            // The cast cannot overflow because the minimum is at most readLength, an int.
            int bytesRead = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
            ArtworkSize.transformBytes(buffer, offset, bytesRead, prevPosition);
            // RandomAccessFile.read returns -1 at end of file; that value is returned unchanged
            // and leaves bytesRemaining as it was.
            if (bytesRead > 0) {
                bytesRemaining -= bytesRead;
                if (listener != null) {
                    listener.onBytesTransferred(this, dataSpec, false, bytesRead);
                }
            }
            return bytesRead;
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public final Uri getUri() {
        return uri;
    }

    @Override
    public final void close() throws FileDataSourceException {
        uri = null;
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        } finally {
            // Cleared in finally, so a failed close still leaves nothing to close next time.
            file = null;
            if (opened) {
                opened = false;
                if (listener != null) {
                    listener.onTransferEnd(this, dataSpec, false);
                }
            }
        }
    }

    /**
     * Thrown when IOException is encountered when reading a file.
     */
    private static class FileDataSourceException extends IOException {
        FileDataSourceException(IOException cause) {
            super(cause);
        }
    }
}
