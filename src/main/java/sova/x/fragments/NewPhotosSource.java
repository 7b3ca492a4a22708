/*
 * Wraps a read of FeedCache.getNewPhotos() as an l<NewPhotosResponse>: each call of a passes the
 * cached response to the given emitter and then calls aa_ on it.
 */
package sova.x.fragments;

import com.vk.newsfeed.items.newphotos.NewPhotosResponse;

import io.reactivex.k;
import io.reactivex.l;

import sova.app.cache.FeedCache;

final class NewPhotosSource implements l<NewPhotosResponse> {
    final NewsFragment fragment;

    NewPhotosSource(NewsFragment newsFragment) {
        this.fragment = newsFragment;
    }

    @Override
    public final void a(k<NewPhotosResponse> emitter) throws Exception {
        emitter.a(FeedCache.getNewPhotos());
        emitter.aa_();
    }
}
