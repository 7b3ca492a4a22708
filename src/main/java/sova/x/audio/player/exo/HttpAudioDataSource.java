/*
 * Fetches audio over HTTP with OkHttp for ExoPlayer and copies every byte read into the local
 * cache through a CacheWriter. open() builds the request, resolving the address from "mid" when
 * there is no "url" parameter and adding a Range header. It then checks the status and content
 * type, works out the content length and starts the writer. read() first discards any leading
 * bytes the server sent before the requested position, then returns data capped by the content
 * length. close() stops the writer and closes the connection. Changes to the request headers are
 * synchronized on the header map.
 */
package sova.x.audio.player.exo;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import com.google.common.base.Predicate;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import sova.x.audio.AudioUrlResolver;
import sova.app.utils.L;

final class HttpAudioDataSource implements HttpDataSource {
    /**
     * Skip buffer shared by all instances; getAndSet(null) hands it to one caller at a time, and a
     * concurrent skipper allocates its own 4 KiB buffer.
     */
    private static final AtomicReference<byte[]> sharedBuffer = new AtomicReference<byte[]>();
    private final CacheControl cacheControl;
    private final HashMap<String, String> requestHeaders;
    private final TransferListener listener;
    private final Call.Factory callFactory;
    private final String userAgent;
    private final Predicate<String> contentTypePredicate;
    /**
     * One writer per instance, reused across successive open/close cycles.
     */
    private CacheWriter cacheWriter = new CacheWriter();
    private boolean opened;
    private DataSpec dataSpec;
    private InputStream inputStream;
    private Response response;
    /**
     * Leading bytes already discarded; skipping is finished when this equals readStart.
     */
    private long bytesSkipped;
    private long bytesRead;
    /**
     * Number of leading response bytes to discard before real data, nonzero only when the server
     * ignored the Range header.
     */
    private long readStart;
    /**
     * Bytes this open may return, or C.LENGTH_UNSET when unknown.
     */
    private long contentLength;

    /**
     * @param userAgent A non-null String that will be passed to the remote endpoint
     *                  when initializing a connection.
     */
    HttpAudioDataSource(Call.Factory callFactory, String userAgent,
                               Predicate<String> contentTypePredicate, TransferListener listener, CacheControl cacheControl) {
        this.callFactory = Assertions.checkNotNull(callFactory);
        this.userAgent = Assertions.checkNotEmpty(userAgent);
        this.contentTypePredicate = contentTypePredicate;
        this.listener = listener;
        this.cacheControl = cacheControl;
        this.requestHeaders = new HashMap<String, String>();
    }

    @Override
    public final Uri getUri() {
        // Reports the URL actually requested, after any resolution from "mid", or null when there
        // is no response.
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public final int getResponseCode() {
        return response == null ? -1 : response.code();
    }

    @Override
    public final void addTransferListener(TransferListener transferListener) {
    }

    @Override
    public final Map<String, List<String>> getResponseHeaders() {
        return response == null ? null : response.headers().toMultimap();
    }

    @Override
    public final void setRequestProperty(String name, String value) {
        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        synchronized (requestHeaders) {
            requestHeaders.put(name, value);
        }
    }

    @Override
    public final void clearRequestProperty(String name) {
        Assertions.checkNotNull(name);
        synchronized (requestHeaders) {
            requestHeaders.remove(name);
        }
    }

    @Override
    public final void clearAllRequestProperties() {
        synchronized (requestHeaders) {
            requestHeaders.clear();
        }
    }

    @Override
    public final long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        // Counters restart for each open, so an instance can be reopened after close().
        this.bytesRead = 0;
        this.bytesSkipped = 0;

        Request request = buildRequest(dataSpec);
        if (request == null) {
            throw new HttpDataSourceException("Unable to resolve " + dataSpec.uri.toString(),
                    dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        try {
            this.response = callFactory.newCall(request).execute();
            this.inputStream = response.body().byteStream();
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e,
                    dataSpec, HttpDataSourceException.TYPE_OPEN);
        }

        int responseCode = response.code();
        // On a non-2xx status, the connection is closed before throwing so the body is released; a
        // 416 also gets a DataSourceException cause, which sets it apart from other bad status
        // codes.
        if (!response.isSuccessful()) {
            Map<String, List<String>> headers = response.headers().toMultimap();
            closeConnection();
            InvalidResponseCodeException exception = new InvalidResponseCodeException(responseCode, headers, dataSpec);
            if (responseCode == 416) {
                exception.initCause(new DataSourceException(0));
            }
            throw exception;
        }

        MediaType mediaType = response.body().contentType();
        String contentType = mediaType != null ? mediaType.toString() : null;
        // A null predicate accepts every type; the type itself is null when the body declares
        // none.
        if (contentTypePredicate != null && !contentTypePredicate.apply(contentType)) {
            closeConnection();
            throw new InvalidContentTypeException(contentType, dataSpec);
        }

        // A 200 answer to a request with a nonzero position means the full body was sent, so the
        // first position bytes must be skipped. Position 5000 with a 200 gives 5000; with a 206 it
        // gives 0.
        readStart = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        if (dataSpec.length != C.LENGTH_UNSET) {
            contentLength = dataSpec.length;
        } else {
            long contentLength = response.body().contentLength();
            // A body length of 8000 with readStart 5000 gives 3000; an unknown body length (-1)
            // leaves the length unset.
            this.contentLength = contentLength != -1 ? (contentLength - readStart) : C.LENGTH_UNSET;
        }

        opened = true;
        if (listener != null) {
            listener.onTransferStart(this, dataSpec, true);
        }

        // The writer starts last, after every check has passed, and gets the same length that
        // open() returns.
        cacheWriter.start(dataSpec, contentLength);

        return contentLength;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        try {
            // Skipping happens lazily on the first read, not inside open().
            if (bytesSkipped != readStart) {
                // Skip the bytes, reusing the shared buffer if one is available.
                byte[] skipBuffer = sharedBuffer.getAndSet(null);
                if (skipBuffer == null) {
                    skipBuffer = new byte[4096];
                }
                while (bytesSkipped != readStart) {
                    int readLength = (int) Math.min(readStart - bytesSkipped, skipBuffer.length);
                    int read = inputStream.read(skipBuffer, 0, readLength);
                    // Discarded bytes are still handed to the cache writer.
                    cacheWriter.write2(skipBuffer, 0, read);
                    // Thread.interrupted() also clears the flag; the InterruptedIOException is
                    // wrapped as a TYPE_READ failure below.
                    if (Thread.interrupted()) {
                        throw new InterruptedIOException();
                    }
                    if (read == -1) {
                        throw new EOFException();
                    }
                    bytesSkipped += read;
                    if (listener != null) {
                        listener.onBytesTransferred(this, dataSpec, true, read);
                    }
                }
                // The buffer is put back for reuse only after a complete skip; if an exception
                // occurs, it is dropped and a later skip allocates a new one.
                sharedBuffer.set(skipBuffer);
            }

            if (length == 0) {
                return 0;
            }

            if (contentLength != C.LENGTH_UNSET) {
                long bytesRemaining = contentLength - bytesRead;
                if (bytesRemaining == 0) {
                    return C.RESULT_END_OF_INPUT;
                }
                // Caps the read at the remaining count, e.g. 100 bytes left with a 4096-byte
                // request reads only 100.
                length = (int) Math.min(length, bytesRemaining);
            }

            int read = inputStream.read(buffer, offset, length);
            cacheWriter.write2(buffer, offset, read);
            // Running out early is an error when the length is known; with no known length, it is
            // a normal end of input.
            if (read == -1) {
                if (contentLength != C.LENGTH_UNSET) {
                    // End of stream reached having not read sufficient data.
                    throw new EOFException();
                }
                return C.RESULT_END_OF_INPUT;
            }

            bytesRead += read;
            if (listener != null) {
                listener.onBytesTransferred(this, dataSpec, true, read);
            }
            return read;
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
    }

    @Override
    public final void close() throws HttpDataSourceException {
        // Called first and unconditionally; stop() returns at once when the writer is not enabled.
        cacheWriter.stop();
        if (opened) {
            opened = false;
            if (listener != null) {
                listener.onTransferEnd(this, dataSpec, true);
            }
            // Runs only when open() completed, since open() closes the connection itself when a
            // check fails.
            closeConnection();
        }
    }

    private Request buildRequest(DataSpec dataSpec) {
        long from = dataSpec.position;
        // This is a byte count, not an end offset.
        long to = dataSpec.length;
        boolean allowGzip = (dataSpec.flags & DataSpec.FLAG_ALLOW_GZIP) != 0;
        String mid = dataSpec.uri.getQueryParameter("mid");
        String url = dataSpec.uri.getQueryParameter("url");
        // With no direct "url" the address is resolved from "mid"; a failed resolve leaves url
        // null and no request is built.
        if (url == null) {
            try {
                url = AudioUrlResolver.resolve(mid);
            } catch (Exception e) {
                L.d(e);
            }
        }
        if (url == null) {
            return null;
        }

        HttpUrl httpUrl = HttpUrl.parse(url);
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(httpUrl);

        // Set the cache control header
        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }

        // Set the connection's headers
        synchronized (requestHeaders) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // Add the Range header
        if (!(from == 0 && to == C.LENGTH_UNSET)) {
            String rangeRequest = "bytes=" + from + "-";
            if (to != C.LENGTH_UNSET) {
                rangeRequest += (from + to - 1);
            }
            builder.addHeader("Range", rangeRequest);
        }

        // Set the User-Agent and gzip header
        builder.addHeader("User-Agent", userAgent);
        if (!allowGzip) {
            // Asks for an uncompressed body unless the spec's flags allow gzip.
            builder.addHeader("Accept-Encoding", "identity");
        }

        // Set the POST body, if present
        if (dataSpec.httpBody != null) {
            // The body is posted with no media type.
            builder.post(RequestBody.create(null, dataSpec.httpBody));
        }

        return builder.build();
    }

    /**
     * Closes the current connection quietly, if there is one.
     */
    private void closeConnection() {
        // Close the input stream
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                L.d(e);
            }
        }

        // Close the response body
        response.body().close();

        // Cleared so that getUri, getResponseCode and getResponseHeaders report no response after
        // the connection is closed.
        response = null;
        inputStream = null;
    }
}
