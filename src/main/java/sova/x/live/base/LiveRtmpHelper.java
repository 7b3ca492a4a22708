/*
 * Resolves a live stream address into an Observable of one RTMP URL. An rtmp address passes
 * through unchanged. An https address is requested once and replaced by the Location header of the
 * response. Anything else errors. Subscription runs on the io scheduler and results arrive on the
 * Android main thread. Disposing runs a cancel hook that closes the response and cancels the call.
 */
package sova.x.live.base;

import android.os.Build;
import android.text.TextUtils;

import com.vk.auth.configs.AuthConfig;
import com.vk.core.network.Network;

import io.reactivex.functions.Cancellable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class LiveRtmpHelper {

    /**
     * True only when the primary ABI string contains "arm" and the auth config reports itself
     * disabled.
     */
    public static final boolean isArmWithoutAuth() {
        return Build.CPU_ABI.contains("arm") && !AuthConfig.getInstance().isEnabled();
    }

    public static final Observable<String> resolveRtmpUrl(final String rtmpUrl) {
        return Observable.create(new ObservableOnSubscribe<String>() {

            // These are kept in fields so that cleanup can close the response and cancel the call.
            // Cleanup runs either right after the header is read or from the emitter's cancellable
            // on dispose. Each field is nulled afterwards, so a second cleanup does nothing.
            private Call call;
            private Response response;

            final void cleanup() {
                try {
                    if (response != null) {
                        response.close();
                        response = null;
                    }
                    if (call != null) {
                        call.cancel();
                        call = null;
                    }
                } catch (Exception ignored) {}
            }


            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        cleanup();
                    }
                });

                if (TextUtils.isEmpty(rtmpUrl)) {
                    emitter.onError(new Throwable("Empty RTMP url"));
                } else if (rtmpUrl.startsWith("rtmp")) {
                    emitter.onNext(rtmpUrl);
                    emitter.onComplete();
                } else if (rtmpUrl.startsWith("https")) {
                    try {
                        final OkHttpClient httpClient = Network.getClient();
                        final Request.Builder httpRequestBuilder = new Request.Builder().url(rtmpUrl);
                        call = httpClient.newCall(httpRequestBuilder.build());
                        // This call blocks. The subscribeOn at the end of the chain puts
                        // subscription on the io scheduler rather than the caller's thread.
                        response = call.execute();
                        final String rtmpResolvedUrl = response.headers().get("Location");
                        cleanup();
                        if (!TextUtils.isEmpty(rtmpResolvedUrl)) {
                            emitter.onNext(rtmpResolvedUrl);
                            emitter.onComplete();
                        } else {
                            emitter.onError(new Throwable("Empty redirect RTMP url"));
                        }
                    } catch (Exception e) {
                        emitter.onError(e);
                    }
                } else {
                    emitter.onError(new Throwable("Unsupported RTMP url"));
                }

            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }
}
