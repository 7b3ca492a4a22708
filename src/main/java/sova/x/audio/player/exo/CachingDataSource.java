/*
 * Picks, on each open(), where a track address is read from, and keeps that source in current
 * until close(). read() and getUri() pass straight to it, so read() needs an open() first.
 * Transfer listeners added later go to the network source only; the file source gets the listener
 * given at construction.
 */
package sova.x.audio.player.exo;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import sova.x.audio.AudioFacade;
import sova.x.audio.player.b.CacheInfo;
import sova.x.audio.player.b.RangeTypes;

/**
 * The audio player's source of one address ("...?mid=ownerId_id&url=ADDRESS"): a track whose cache file holds all of
 * it is read from that file (AudioFileDataSource); any other from the network through the upstream source, which
 * fills the cache file as it reads.
 */
final class CachingDataSource implements DataSource {
    private final Context context;
    private final TransferListener listener;
    private final DataSource upstream;
    /**
     * Null before open() and after close().
     */
    private DataSource current;

    CachingDataSource(Context context, TransferListener listener, DataSource upstream) {
        this.context = context;
        this.listener = listener;
        this.upstream = upstream;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        File cached = cachedFile(dataSpec.uri.getQueryParameter("mid"));
        if (cached != null) {
            current = new AudioFileDataSource(listener);
            // The query, mid included, is replaced by a url parameter holding the cache file's
            // address. The scheme and authority stay, and the rest of the request carries over.
            Uri fileUri = dataSpec.uri.buildUpon().clearQuery().appendQueryParameter("url", Uri.fromFile(cached).toString()).build();
            return current.open(dataSpec.buildUpon().setUri(fileUri).build());
        }
        current = upstream;
        return current.open(dataSpec);
    }

    /** The track's cache file when it holds the whole track, else null. */
    private static File cachedFile(String mid) {
        // Without a mid, or with the text null as mid, there is no cache file to look up.
        if (mid == null || "null".equals(mid)) {
            return null;
        }
        File file = AudioFacade.getCacheFile(mid);
        if (!file.exists()) {
            return null;
        }
        CacheInfo info = new CacheInfo(file);
        try {
            info.load();
        } catch (IOException e) {
            // A cache file whose record can't be loaded counts as not cached, so the track
            // streams.
            return null;
        }
        List<CacheInfo.CachedRange> pieces = info.getMissingRanges(new RangeTypes.RequestRange());
        // The file counts as whole only when the request's range comes back as a single piece
        // marked downloaded; in any other case the track streams.
        return pieces.size() == 1 && pieces.get(0).downloaded ? file : null;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return current.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return current == null ? null : current.getUri();
    }

    @Override
    public void close() throws IOException {
        if (current != null) {
            // Cleared, so a second close() does nothing.
            current.close();
            current = null;
        }
    }
}
