/*
 * Retries a failed playback after a fixed 2-second delay, at most twice. The next failure stops
 * playback and shows an error with the given code. Each schedule disposes any pending timer first,
 * so at most one retry is waiting. The counter is reset only by cancelRetry or reset. For example,
 * failures 1 and 2 retry, and failure 3 shows the error.
 */
package sova.x.live;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

import sova.x.live.LiveController.Playback;

public final class LiveRetryScheduler {

    private Playback playback;
    private int retryCount;
    private Disposable retryDisposable;

    public final void scheduleRetry(Playback playback, int whatCode) {
        if (retryDisposable != null) {
            retryDisposable.dispose();
            retryDisposable = null;
        }

        // The retry callback reads this field, so it uses the playback passed to the latest call.
        this.playback = playback;

        if (retryCount < 2) {
            // The timer runs on the io scheduler, and retry is called on the main thread.
            retryDisposable = Observable.timer(2000L, TimeUnit.MILLISECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new io.reactivex.observers.DisposableObserver() {
                        @Override
                        public void onNext(Object o) {
                            LiveRetryScheduler.this.playback.retry();
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
            ++retryCount;
        } else {
            this.playback.stopPlayback();
            this.playback.showError(whatCode);
        }
    }

    public final void cancelRetry() {
        if (retryDisposable != null) {
            retryDisposable.dispose();
            retryDisposable = null;
        }
        retryCount = 0;
    }

    public final void reset() {
        cancelRetry();
        // Also drops the playback reference, unlike cancelRetry.
        playback = null;
    }
}
