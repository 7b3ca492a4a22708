/*
 * Single shared source of live-stream gift data. getGifts loads the gift catalogue for an owner
 * and keeps it in memory, so later calls for the same owner key are answered without a request.
 * sendGift and getBalance wrap API requests as Observables. Gift lists are cached only after a
 * successful fetch, and nothing is ever evicted.
 */
package sova.x.live.api;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import sova.x.NetworkStateReceiver;
import sova.x.api.account.GetBalanceRequest;
import sova.x.api.models.CatalogedGift;
import sova.x.api.models.GiftSentResponse;
import sova.x.api.models.VideoOwner;
import sova.api.video.GetGiftsRequest;
import sova.api.video.LiveSendGiftRequest;
import sova.x.live.base.retry.RetryWithDefaultDelay;

public class GiftRepository {
    private static volatile GiftRepository instance;

    public static GiftRepository getInstance() {
        if (instance == null) {
            synchronized (GiftRepository.class) {
                if (instance == null) {
                    instance = new GiftRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Keyed by VideoOwner.key(ownerId, ownerType). A key is present only once a fetch for it has
     * succeeded.
     */
    private final Map<String, List<CatalogedGift>> giftsCache = new HashMap<>();
    private final Random random = new Random();

    private GiftRepository() { }

    /**
     * On a cache miss it returns a deferred request; on a hit it returns the cached list at once
     * as a one-item Observable. The cache is checked only when getGifts is called, not at
     * subscription time, so two calls made before the first fetch finishes both go to the network.
     */
    public final Observable<List<CatalogedGift>> getGifts(final int ownerId, final int ownerType, final int count) {
        final String key = VideoOwner.key(ownerId, ownerType);
        if (giftsCache.get(key) == null) {
            return Observable.defer(new Callable<Observable<List<CatalogedGift>>>() {
                @Override
                public final Observable<List<CatalogedGift>> call() throws Exception {
                    // Connectivity is checked on every subscription, including each resubscription
                    // that retryWhen triggers. While offline, the stream fails without a request
                    // being sent.
                    if (NetworkStateReceiver.isConnected()) {
                        return new GetGiftsRequest(ownerId, ownerType, count).toUiObservable();
                    } else {
                        return Observable.error(new Throwable());
                    }
                }
            })
                    .map(new Function<List<CatalogedGift>, List<CatalogedGift>>() {
                        @Override
                        public final List<CatalogedGift> apply(List<CatalogedGift> gifts) throws Exception {
                            // Stores the list under the owner key as a side effect. Later getGifts
                            // calls then skip the network.
                            giftsCache.put(key, gifts);
                            return gifts;
                        }
                    })
                    .retryWhen(new RetryWithDefaultDelay(5000));
        } else return Observable.just(giftsCache.get(key));
    }

    /**
     * Each call draws a new random nonce. Because of defer, the request object is built only when
     * someone subscribes, with that nonce and counter[0].
     */
    public final Observable<GiftSentResponse> sendGift(final int ownerId, final int ownerType, final int giftId) {
        final int nonce = random.nextInt();
        final int[] counter = {0};
        Observable<GiftSentResponse> observable
                = Observable.defer(
                new Callable<Observable<GiftSentResponse>>() {
                    @Override
                    public final Observable<GiftSentResponse> call() throws Exception {
                        return new LiveSendGiftRequest(
                                ownerId,
                                ownerType,
                                giftId,
                                nonce,
                                counter[0]
                        ).toUiObservable();
                    }
                }
        );
        return observable;
    }

    /**
     * Static, and not cached: each subscription to the returned Observable makes its own request.
     */
    public static Observable<Integer> getBalance() {
        return new GetBalanceRequest().toUiObservable();
    }
}
