package sova.x.audio.player.exo;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.Call;

/**
 * Makes the network sources of the audio player: HttpAudioDataSource over the app's HTTP client, each copying what
 * it reads into the track's cache file.
 */
public final class NetworkDataSourceFactory implements DataSource.Factory {
    private final Call.Factory callFactory;
    private final String userAgent;
    private final TransferListener listener;

    public NetworkDataSourceFactory(Call.Factory callFactory, String userAgent, TransferListener listener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public DataSource createDataSource() {
        return new HttpAudioDataSource(callFactory, userAgent, null, listener, null);
    }
}
