/*
 * Tracks which parts of each video were watched and uploads them. updateRange grows a per-video
 * current range, keyed by an (owner id, video id) pair, and saves it to the shared segments
 * storage at most once every 10 s. flushSegments folds the current range into the record's merged
 * list of ranges, and uploadSegments sends that list in a request. Only one request runs at a
 * time: records that arrive meanwhile, and records restored from storage, wait in pendingSegments
 * and are sent one by one as each request ends.
 */
package sova.media;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.vk.core.util.RxUtils;
import com.vk.core.utils.Range;
import com.vk.video.CachedVideoViewedSegments;
import com.vk.video.VideoViewedSegmentsStorage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import sova.api.video.ViewedSegmentsRequest;

public final class ViewedSegmentsTracker {

    /**
     * Minimum gap in milliseconds, on the elapsedRealtime clock, between throttled saves in
     * updateRange.
     */
    private static final long UPDATE_TIME = 10000L;

    /**
     * Records waiting to upload; uploadNext takes them from the front.
     */
    private final List<CachedVideoViewedSegments> pendingSegments = new ArrayList<>();
    private boolean loaded;
    private long lastSaveTime;
    /**
     * Subscription of the request in flight; null or disposed means a new upload may start.
     */
    private Disposable saveDisposable = null;

    /**
     * Восстанавливает сегменты из сохранёнки
     */
    public final void restoreSegments() {
        if (!loaded) {
            final VideoViewedSegmentsStorage storage = VideoViewedSegmentsStorage.Companion.getInstance();
            // If storage isn't loaded yet nothing happens and a later call tries again; once it
            // succeeds, later calls do nothing.
            loaded = storage.isLoaded();
            if (loaded) {
                pendingSegments.addAll(storage.getAllSegments());
                // After the storage is emptied, these records live only in pendingSegments until
                // each upload either removes them or writes them back.
                storage.clearSegments();
                uploadNext();
            }
        }
    }

    public final void updateRange(final Pair<Integer, Integer> keyPair, final String sessionId,
                                  final int position) {
        final CachedVideoViewedSegments segments = VideoViewedSegmentsStorage.Companion.getInstance().getSegments(keyPair);

        // A record missing from storage is created here, but it is stored only when the throttle
        // below lets a save through.
        CachedVideoViewedSegments record = segments == null ? new CachedVideoViewedSegments(keyPair.first, keyPair.second, sessionId) : segments;

        final Range range = record.getCurrentRange();
        // Playback that moved forward or stayed put extends the range; the first call or a
        // backward seek replaces the current range with an empty one at the position, e.g. current
        // 10..40 and position 25 gives 25..25.
        if (range != null &&
                range.getEnd() <= position) {
            range.setEnd(position);
        } else {
            record.setCurrentRange(new Range(position, position));
        }

        // Example: with the last save at 50,000 ms, an update at 59,000 skips (9,000 is not over
        // 10,000), and one at 60,001 saves.
        if (SystemClock.elapsedRealtime() - lastSaveTime > UPDATE_TIME) {
            VideoViewedSegmentsStorage.Companion.getInstance().putSegments(record);
            lastSaveTime = SystemClock.elapsedRealtime();
        }
    }

    public final void flushSegments(final Pair<Integer, Integer> keyPair) {
        final CachedVideoViewedSegments segments = VideoViewedSegmentsStorage.Companion.getInstance().getSegments(keyPair);
        if (segments != null) {
            finishRange(segments);
        }
    }

    public final void uploadSegments(final Pair<Integer, Integer> keyPair) {
        final CachedVideoViewedSegments segments = VideoViewedSegmentsStorage.Companion.getInstance().getSegments(keyPair);
        if (segments != null) {
            uploadRange(segments);
        }
    }


    private void finishRange(@NonNull final CachedVideoViewedSegments segments) {
        final Range range = segments.getCurrentRange();
        if (range != null) {
            // A range whose start equals its end, such as one from a single update, is dropped and
            // not stored.
            if (range.getStart() != range.getEnd()) {
                segments.getRanges().add(range);
            }
            segments.setCurrentRange((Range) null);
            // Resetting the save time lets the next updateRange save without waiting 10 s after
            // the last save.
            lastSaveTime = 0L;
            segments.setRanges(Range.merge(segments.getRanges()));
            VideoViewedSegmentsStorage.Companion.getInstance().putSegments(segments);
        }
    }

    /**
     * Sends the first pending record, skipping any left with no ranges; the recursion goes on
     * until a request starts, the record is queued again, or the queue runs empty.
     */
    private void uploadNext() {
        final Iterator<CachedVideoViewedSegments> iterator = pendingSegments.iterator();
        if (iterator.hasNext()) {
            final CachedVideoViewedSegments record = iterator.next();
            iterator.remove();

            // The current range is folded in before this test, so a record holding only a
            // current range is still uploaded.
            finishRange(record);
            if (!record.getRanges().isEmpty()) {
                uploadRange(record);
            } else {
                uploadNext();
            }
        } else {
            pendingSegments.clear();
        }
    }

    @SuppressLint("CheckResult")
    private void uploadRange(@NonNull final CachedVideoViewedSegments segments) {
        // This folds in a current range for records coming from uploadSegments; records from
        // uploadNext already have it cleared, so there this does nothing.
        finishRange(segments);

        if (!segments.getRanges().isEmpty()) {
            // While a request is running, the record is queued and is sent after that request
            // ends.
            if (saveDisposable == null || saveDisposable.isDisposed()) {
                // A record with a zero owner or video id is never sent; it is only removed from
                // storage.
                if (segments.getOwnerId() != 0 && segments.getVideoId() != 0) {
                    saveDisposable = new ViewedSegmentsRequest(segments.getRanges(), segments.getOwnerId(), segments.getVideoId(), segments.getSessionId(), 0)
                            .toObservable()
                            .subscribe(new Consumer<Object>() {
                                @Override
                                public final void accept(final Object s) {
                                    // Cleared before clearSegments so the next pending upload that
                                    // it starts isn't queued behind this finished request.
                                    saveDisposable = null;
                                    clearSegments(segments);
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public final void accept(final Throwable e) {
                                    // The record goes back into storage so it can be sent again
                                    // later; RxJava marks the subscription disposed after an
                                    // error, so the next pending record can start at once.
                                    VideoViewedSegmentsStorage.Companion.getInstance().putSegments(segments);
                                    if (!pendingSegments.isEmpty()) {
                                        uploadNext();
                                    }
                                }
                            });
                } else {
                    clearSegments(segments);
                }
            } else {
                pendingSegments.add(segments);
            }
        }
    }

    private void clearSegments(@NonNull final CachedVideoViewedSegments segments) {
        // Starts the next pending upload before this record's key is removed from storage.
        if (!pendingSegments.isEmpty()) {
            uploadNext();
        }
        final Pair<Integer, Integer> keyPair = new Pair<>(segments.getOwnerId(), segments.getVideoId());
        VideoViewedSegmentsStorage.Companion.getInstance().removeSegments(keyPair);
    }
}
