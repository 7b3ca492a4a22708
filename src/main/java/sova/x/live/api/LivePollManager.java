/*
 * Builds the stream of live events for one video. It fetches a long poll server address, then
 * polls that address over and over, and retries at two levels when something fails. One
 * OkHttpClient is held here and shared by every LongPollSubscriber the manager creates. Each stage
 * subscribes on the io scheduler and delivers on the Android main thread.
 */
package sova.x.live.api;

import com.vk.core.network.Network;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;

import sova.x.live.api.models.LiveEventModel;
import sova.x.live.base.retry.RetryWithDefaultDelay;
import sova.x.live.base.retry.RetryWithDelay;

public class LivePollManager {
    private static volatile LivePollManager instance;
    
    final OkHttpClient       httpClient;
    
    public LivePollManager() {
        httpClient = Network.getClient();
    }
    
    /**
     * Double-checked locking, where the volatile field lets a thread that skips the lock see a
     * fully built instance. The constructor is still public, so separate instances with their own
     * client reference can exist.
     */
    public static LivePollManager getInstance() {
        if (instance == null)
            synchronized (LivePollManager.class) {
                if (instance == null) instance = new LivePollManager();
            }
        return instance;
    }
    
    /**
     * One subscription yields a stream with no natural end, because completed polls are repeated
     * and failures are handed to retry handlers. The outer retryWhen after flatMap sees errors
     * from both the address request and the polling stage. If it resubscribes, the chain starts
     * again at fromCallable and fetches a fresh server address.
     */
    public final Observable<LiveEventModel> loadEvents(final int videoId, final int oid) {
        return Observable
                // load long poll url
                .fromCallable(new LivePollCallable(this, oid, videoId))
                
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                
                .retryWhen(new RetryWithDefaultDelay(5000))
                
                // perform long poll queries
                .flatMap(new Function<String, Observable<LiveEventModel>>() {
                    
                    @Override
                    public final Observable<LiveEventModel> apply(String baseLongPollUrl)
                            throws Exception {
                        
                        // Each address gets a new LongPollSubscriber. repeatWhen resubscribes that
                        // same instance after each completed poll, so the ts-updated url stored in
                        // it carries into the next request. RetryOnErrorMapper retries only
                        // IOExceptions, after 3000 ms. Any other error, such as a failed model,
                        // passes out to the outer retryWhen.
                        return Observable
                                .create(new LongPollSubscriber(LivePollManager.this,
                                        baseLongPollUrl, videoId, oid))
                                
                                .repeatWhen(new RetryWithDelay(300))
                                
                                .retryWhen(new RetryOnErrorMapper(LivePollManager.this))
                                
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .unsubscribeOn(Schedulers.io());
                    }
                })
                
                // if connection closed or fails
                .retryWhen(new RetryWithDefaultDelay(5000))
                
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io());
    }
}
