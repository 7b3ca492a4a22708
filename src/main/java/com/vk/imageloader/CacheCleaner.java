/*
 * Network fetcher for the image pipeline. fetch sends an uncached GET through the shared
 * image-loader OkHttp client, hands the body stream to the pipeline callback, and stamps
 * elapsed-realtime timings on the per-request FetchState: submitTime in fetch, responseTime when
 * headers arrive, and finishTime on completion or failure. onFetchCompletion and getExtraMap read
 * those stamps, so they are meaningful only after fetch has run. Successes reach the optional
 * FetchListener from onFetchCompletion and failures from the OkHttp callbacks, while cancelled
 * calls go only to the pipeline's cancellation path.
 */
package com.vk.imageloader;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.common.logging.FLog;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.producers.ProducerContext;
import com.vk.analytics.eventtracking.VkTracker;
import com.vk.core.network.Network;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches images with OkHttp and reports fetch timings to a listener.
 */
public final class CacheCleaner extends BaseNetworkFetcher<CacheCleaner.FetchState> {

    /**
     * qTime runs from submit to finish and fTime from response to finish, both in milliseconds.
     * large is true when the requested resize width exceeds ImageSize.BIG. httpStatus is true only
     * when a response was received.
     */
    public interface FetchListener {
        public void onSuccess(String url, int qTime, int fTime, int size, boolean large, String frontendHeader);

        public void onFailure(String url, int qTime, int fTime, int code, Exception e, boolean httpStatus, boolean large);
    }

    /**
     * When null, nothing is reported, and every report checks for that first.
     */
    FetchListener listener;
    /**
     * Set on the first main-thread cancellation to the client's dispatcher executor, then reused
     * for later cancellations.
     */
    Executor executor;

    public static final class FetchState extends com.facebook.imagepipeline.producers.FetchState {
        /**
         * All three stamps are SystemClock.elapsedRealtime milliseconds, so changes to the wall
         * clock do not skew them.
         */
        public long submitTime;
        public long responseTime;
        public long finishTime;
        /**
         * Copied from the X-Frontend response header, and null when the header is absent.
         */
        public String frontendHeader;

        public FetchState(Consumer<EncodedImage> consumer, ProducerContext producerContext) {
            super(consumer, producerContext);
        }
    }

    @Override
    public void onFetchCompletion(FetchState fetchState, int byteSize) {
        // Example: submit 1000, response 1300, finish 1500 gives qTime 500 and fTime 200.
        fetchState.finishTime = SystemClock.elapsedRealtime();
        if (listener != null) {
            int qTime = (int) (fetchState.finishTime - fetchState.submitTime);
            int fTime = (int) (fetchState.finishTime - fetchState.responseTime);
            // Success reports the pipeline's source URI, while failure reports the OkHttp request
            // URL.
            String url = fetchState.getContext().getImageRequest().getSourceUri().toString();
            listener.onSuccess(url, qTime, fTime, byteSize, isBigImage(fetchState), fetchState.frontendHeader);
        }
    }

    @Override
    public FetchState createFetchState(Consumer<EncodedImage> consumer, ProducerContext producerContext) {
        return new FetchState(consumer, producerContext);
    }

    @Override
    public void fetch(final FetchState fetchState, final NetworkFetcher.Callback callback) {
        fetchState.submitTime = SystemClock.elapsedRealtime();

        final Uri uri = fetchState.getUri();
        // noStore keeps image responses out of OkHttp's HTTP cache.
        Request request = new Request.Builder()
                .cacheControl(new CacheControl.Builder().noStore().build())
                .url(uri.toString())
                .get()
                .build();

        final OkHttpClient client = Network.getInstance().getClient(Network.ClientType.CLIENT_IMAGE_LOADER);
        final Call call = client.newCall(request);
        // Pipeline cancellation is forwarded to the OkHttp call, and the enqueue callbacks then
        // see isCanceled().
        fetchState.getContext().addCallbacks(new BaseProducerContextCallbacks() {
            @Override
            public void onCancellationRequested() {
                // Off the main thread the call is cancelled directly. On it, cancel is posted to
                // the dispatcher executor so the main thread does not run it.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    call.cancel();
                    return;
                }
                if (executor == null) {
                    executor = client.dispatcher().executorService();
                }
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        call.cancel();
                    }
                });
            }
        });

        call.enqueue(new okhttp3.Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Stamped when headers arrive and before the body is read, so fTime covers the
                // body download.
                fetchState.responseTime = SystemClock.elapsedRealtime();
                fetchState.frontendHeader = response.header("X-Frontend");

                ResponseBody body = response.body();
                try {
                    // A non-2xx response becomes a failure. finishTime lands right after
                    // responseTime here, so fTime is near zero.
                    if (!response.isSuccessful()) {
                        fetchState.finishTime = SystemClock.elapsedRealtime();
                        IOException exception = new IOException("Unexpected HTTP code " + response);
                        // A cancelled call takes callback.onCancellation() and is never reported to the
                        // listener as a failure.
                        if (call.isCanceled()) {
                            callback.onCancellation();
                        } else {
                            callback.onFailure(exception);
                            if (listener != null) {
                                int qTime = (int) (fetchState.finishTime - fetchState.submitTime);
                                int fTime = (int) (fetchState.finishTime - fetchState.responseTime);
                                listener.onFailure(call.request().url().toString(), qTime, fTime, response.code(), exception, true, isBigImage(fetchState));
                            }
                        }
                        return;
                    }
                    // contentLength is -1 when the length is unknown. It is clamped to 0 and then
                    // narrowed to int.
                    long contentLength = body.contentLength();
                    if (contentLength < 0) {
                        contentLength = 0;
                    }
                    // The stream must be consumed within this call, because the finally block
                    // closes the body afterward.
                    callback.onResponse(body.byteStream(), (int) contentLength);
                } catch (Exception e) {
                    // This branch catches exceptions thrown while the pipeline reads the stream.
                    // It uses the same cancellation check as an HTTP error.
                    fetchState.finishTime = SystemClock.elapsedRealtime();
                    if (call.isCanceled()) {
                        callback.onCancellation();
                    } else {
                        callback.onFailure(e);
                        if (listener != null) {
                            int qTime = (int) (fetchState.finishTime - fetchState.submitTime);
                            int fTime = (int) (fetchState.finishTime - fetchState.responseTime);
                            listener.onFailure(call.request().url().toString(), qTime, fTime, response.code(), e, true, isBigImage(fetchState));
                        }
                    }
                } catch (Throwable t) {
                    // Non-Exception throwables are logged and failed without the cancellation
                    // check and without notifying the listener.
                    VkTracker.logException(t);
                    callback.onFailure(t);
                } finally {
                    if (body != null) {
                        try {
                            body.close();
                        } catch (Exception e) {
                            FLog.w("OkHttpNetworkFetchProducer", "Exception when closing response body", e);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // This path means no response was received, so responseTime was never set. That is
                // why the report passes zero timings and code, with httpStatus false.
                fetchState.finishTime = SystemClock.elapsedRealtime();
                if (call.isCanceled()) {
                    callback.onCancellation();
                } else {
                    callback.onFailure(e);
                    if (listener != null) {
                        // Timings are reported only when a response arrived
                        listener.onFailure(call.request().url().toString(), 0, 0, 0, e, false, isBigImage(fetchState));
                    }
                }
            }
        });
    }

    @Override
    public Map<String, String> getExtraMap(FetchState fetchState, int byteSize) {
        Map<String, String> extraMap = new HashMap<>(4);
        // Example: submit 1000, response 1300, finish 1500 gives queue_time 300, fetch_time 200
        // and total_time 500. Here queue time ends at the response, unlike the listener's qTime.
        extraMap.put("queue_time", Long.toString(fetchState.responseTime - fetchState.submitTime));
        extraMap.put("fetch_time", Long.toString(fetchState.finishTime - fetchState.responseTime));
        extraMap.put("total_time", Long.toString(fetchState.finishTime - fetchState.submitTime));
        extraMap.put("image_size", Integer.toString(byteSize));
        return extraMap;
    }

    public void setListener(FetchListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false when the request has no resize options.
     */
    private static boolean isBigImage(FetchState state) {
        ResizeOptions resizeOptions = state.getContext().getImageRequest().getResizeOptions();
        return resizeOptions != null && resizeOptions.width > ImageSize.BIG.getSize();
    }
}
