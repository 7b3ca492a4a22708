/*
 * Creates a CachingDataSource per ExoPlayer request, wrapping a fresh source from the upstream
 * factory and sharing one listener. The application context is stored instead of the context that
 * was passed in.
 */
package sova.x.audio.player.exo;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public final class CachingDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final TransferListener listener;
    private final DataSource.Factory upstreamFactory;

    public CachingDataSourceFactory(Context context, TransferListener listener, DataSource.Factory upstreamFactory) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.upstreamFactory = upstreamFactory;
    }

    @Override
    public final DataSource createDataSource() {
        return new CachingDataSource(context, listener, upstreamFactory.createDataSource());
    }
}
