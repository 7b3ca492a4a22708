package sova.x.live.api;

import android.util.Pair;

import io.reactivex.functions.BiFunction;

import sova.x.UserProfile;
import sova.x.api.models.CatalogedGift;

/**
 * zip combiner for the type 5 path. It takes the profile from the user fetch and the gift from the
 * gift lookup, and returns them as a Pair with the gift first, which is the order
 * GiftPairSubscriber reads.
 */
final class ProfileGiftCombiner implements BiFunction {
    final LiveEventDispatcher dispatcher;

    ProfileGiftCombiner(LiveEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final Object apply(Object left, Object right) throws Exception {
        UserProfile profile = (UserProfile) left;
        CatalogedGift gift = (CatalogedGift) right;
        return new Pair(gift, profile);
    }
}
