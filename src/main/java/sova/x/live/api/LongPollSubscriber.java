/*
 * Performs one long poll HTTP request per subscription and parses the JSON body into a
 * LiveLongPollModel. It then caps how many events of certain types are kept, emits the rest 200 ms
 * apart, and completes. The url field survives resubscription of the same instance and moves
 * forward with each returned ts. The call and response fields are shared between the subscribing
 * thread and the cancel callback, so every access to them goes through this object's lock.
 */
package sova.x.live.api;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sova.x.live.api.models.LiveEventModel;
import sova.x.live.api.models.LiveLongPollModel;

final class LongPollSubscriber implements ObservableOnSubscribe<LiveEventModel> {
    
    /**
     * Starts as urlPrepared and is rebuilt from urlPrepared after each successful poll. A failed
     * poll leaves it unchanged, so the retry reuses the last ts.
     */
    private String url;
    private Response response;
    private Call call;
    final int oid;
    final String urlPrepared;
    final int videoId;
    final LivePollManager manager;
    
    
    LongPollSubscriber(LivePollManager livemanager, String s, int videoId,
            int oid) {
        this.manager = livemanager;
        this.urlPrepared = s;
        this.videoId = videoId;
        this.oid = oid;
        url = urlPrepared;
    }
    
    /**
     * Nulls each field after releasing it, so a second call from cancel or from subscribe does
     * nothing. Closing the response comes before cancelling the call.
     */
    private synchronized void releaseResources() {
        if (response != null) {
            response.close();
            response = null;
        }
        
        if (call != null) {
            call.cancel();
            call = null;
        }
    }
    
    @Override
    public final void subscribe(final ObservableEmitter<LiveEventModel> emitter) {
        
        // On dispose, this cancels the in-flight call so a blocked execute can end. Any exception
        // from the release is swallowed.
        emitter.setCancellable(new Cancellable() {
            
            @Override
            public final void cancel() throws Exception {
                try {
                    releaseResources();
                } catch (Exception localException) {
                }
            }  // cancel()
        });
        
        // Clears a call or response left over from an earlier subscription of this same instance
        // before a new request starts.
        releaseResources();
        
        Request request = new Request.Builder().url(url).build();
        
        try {
            Call c;
            // The call is stored under the lock so that a cancel running on another thread sees it
            // and can cancel it.
            synchronized (this) {
                call = manager.httpClient.newCall(request);
                c = call;
            }
            if (emitter.isDisposed()) {
                c.cancel();
            }
            // Blocks the subscribing thread, which is an io thread in LivePollManager, until the
            // server answers or the call is cancelled.
            Response r = c.execute();
            synchronized (this) {
                response = r;
            }
            // The whole body is read into a string first. The resources are then released before
            // parsing, so no connection is held during JSON work.
            String result = r.body().string();
            releaseResources();
            
            JSONObject localJSONObject = new JSONObject(result);
            // ----------------------long poll model
            LiveLongPollModel model = new LiveLongPollModel(localJSONObject, videoId, oid);
    
            if (emitter != null && !emitter.isDisposed()) {
                // A failed model ends this poll with a bare Exception. That is not an IOException,
                // so RetryOnErrorMapper passes it on rather than waiting 3000 ms.
                if (model.failed) {
                    emitter.onError(new Exception());
                } else {
                    // Only the first "ts=" and its digits are replaced, always starting from
                    // urlPrepared. For example, "a=1&ts=100" with model.ts 120 becomes
                    // "a=1&ts=120". If there is no "ts=", url stays equal to urlPrepared.
                    url = urlPrepared.replaceFirst("ts=\\d*", "ts=" + model.ts);
                    
                    // limit the number of events of each type
                    List<LiveEventModel> events = new ArrayList<LiveEventModel>();
                    // The events are moved into a copy and the model's list is refilled from it,
                    // so kept events keep their original order.
                    events.addAll(model.events);
                    model.events.clear();
                    
                    // i counts type 4, j counts type 7 and k counts type 2 with subtype 0. count0
                    // is shared by type 2 with any other subtype and by type 12.
                    int i = 0;
                    int j = 0;
                    int k = 0;
                    int count0 = 0;
                    
                    for (LiveEventModel event : events) {
                        
                        switch (event.type) {

                        // Example: six type-2 subtype-0 events in one poll keep only the first
                        // four.
                        case 2:
                            if (event.subtype == 0) {
                                if (k < 4) {
                                    k++;
                                    model.events.add(event);
                                }
                            } else if (count0 < 5) {
                                count0++;
                                model.events.add(event);
                            }
                            break;

                        // Shares count0 with type 2 events of nonzero subtype. After three of
                        // those, only two type 12 events fit under the cap of 5.
                        case 12:
                            if (count0 < 5) {
                                count0++;
                                model.events.add(event);
                            }
                            break;

                        case 4:
                            if (i < 5) {
                                i++;
                                model.events.add(event);
                            }
                            break;

                        case 7:
                            if (j < 5) {
                                j++;
                                model.events.add(event);
                            }
                            break;

                        // Types other than 2, 12, 4 and 7 are never capped.
                        default:
                            model.events.add(event);
                        }
                    } // for()
                    
                    // The 200 ms sleep spaces emissions, so five kept events take about a second
                    // before completion. The sleep runs on the io thread, not the main thread.
                    for (LiveEventModel event : model.events) {
                        emitter.onNext(event);
                        Thread.sleep(200L);
                    }
                    // Completion is what triggers repeatWhen in LivePollManager to start the next
                    // poll with the updated url.
                    emitter.onComplete();
                }
            }
        } // try
        catch (Exception e) {
            // Errors, including those caused by cancelling the call, reach the emitter only while
            // it is not disposed.
            if (emitter != null && !emitter.isDisposed())
                emitter.onError(e);
            return;
        }
    } // subscribe()
}
