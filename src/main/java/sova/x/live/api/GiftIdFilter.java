/*
 * Used by flatMap in the gift event path. It scans the gift list for the first gift whose gift.id
 * equals giftId and wraps it in an Observable. If nothing matches, it throws a plain Exception,
 * which errors the stream.
 */
package sova.x.live.api;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.List;

import sova.x.api.models.CatalogedGift;

final class GiftIdFilter implements Function {
    final GiftRepository repository;
    final int giftId;

    GiftIdFilter(GiftRepository repository, int giftId) {
        this.repository = repository;
        this.giftId = giftId;
    }

    @Override
    public final Object apply(Object t) throws Exception {
        List<CatalogedGift> giftList = (List<CatalogedGift>) t;
        for (CatalogedGift gift : giftList) {
            if (gift.gift.id == giftId) return Observable.just(gift);
        }
        throw new Exception();
    }
}
