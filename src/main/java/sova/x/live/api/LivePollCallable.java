/*
 * Runs a blocking VideoLongPollServerRequest for the stored owner and video ids each time it is
 * called. LivePollManager passes it to Observable.fromCallable, so the request runs on the
 * subscribing scheduler, and its result becomes the base long poll URL.
 */
package sova.x.live.api;

import java.util.concurrent.Callable;

import sova.api.video.VideoLongPollServerRequest;

final class LivePollCallable implements Callable {
    final LivePollManager manager;
    final int oid;
    final int videoId;
    
    
    /**
     * The constructor takes oid before videoId, but LivePollManager.loadEvents takes videoId
     * first, so callers must keep the two orders apart.
     */
    LivePollCallable(LivePollManager livemanager, int oid, int videoId) {
        this.manager = livemanager;
        this.oid = oid;
        this.videoId = videoId;
    }
    
    /**
     * @return the long poll server's address
     */
    @Override
    public final Object call() throws Exception {
        return (new VideoLongPollServerRequest(oid, videoId))
                .execSync();
    }  // call()
}
