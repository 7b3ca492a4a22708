/*
 * Wraps a blocking OkHttp download in an Observable subscribed on the io scheduler. It executes
 * the call and streams the body to the file in chunks, emitting fractional progress after each
 * chunk when the length is known, then ends with the file. Disposing cancels the call, and a
 * failure after disposal ends the stream silently.
 */
package com.vk.core.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a url into a file over the app's HTTP client, reporting progress (0..1) as it goes and
 * the file at the end. Disposing cancels the download.
 */
public final class RxFileDownloader {

    /** A step of a download: progress while in progress, then the finished file. */
    public static final class Result {
        /**
         * progress runs from 0 to 1 and is 1 for the finished result; file stays null until then,
         * which is what isInProgress and isComplete test.
         */
        public final float progress;
        public final File file;

        private Result(float progress, File file) {
            this.progress = progress;
            this.file = file;
        }

        public static Result ofProgress(float progress) {
            return new Result(progress, null);
        }

        public static Result ofFile(File file) {
            return new Result(1f, file);
        }

        public boolean isInProgress() {
            return file == null;
        }

        public boolean isComplete() {
            return file != null;
        }
    }

    private RxFileDownloader() {
    }

    public static Observable<Result> download(final String url, final File file) {
        return Observable.create(new ObservableOnSubscribe<Result>() {
            @Override
            public void subscribe(ObservableEmitter<Result> emitter) throws Exception {
                final Call call = Network.getClient().newCall(new Request.Builder().url(url).build());
                // Cancelling the call makes a blocked execute or read throw an IOException, which
                // the catches below drop once the subscriber has disposed.
                emitter.setCancellable(call::cancel);
                Response response;
                try {
                    response = call.execute();
                } catch (java.io.IOException e) {
                    if (emitter.isDisposed()) {
                        return;
                    }
                    throw e;
                }
                try {
                    // A status outside 2xx or a missing body becomes an IOException, so the stream
                    // errors before the file is opened.
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new java.io.IOException("download failed: HTTP " + response.code());
                    }
                    ResponseBody body = response.body();
                    // contentLength is -1 when the server sends no length; then no progress items
                    // are emitted, only the final file. With 16384 bytes read as two full chunks,
                    // the items are 0.5 and then 1.0.
                    long total = body.contentLength();
                    long done = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (total > 0) {
                                emitter.onNext(Result.ofProgress(done / (float) total));
                            }
                        }
                    }
                } catch (java.io.IOException e) {
                    if (emitter.isDisposed()) {
                        return;
                    }
                    throw e;
                } finally {
                    // Closing the response in finally frees the connection on success, error or
                    // cancel.
                    response.close();
                }
                // The file item comes after the last progress item, once the output stream is
                // closed.
                emitter.onNext(Result.ofFile(file));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io());
    }
}
