/*
 * Reacts to a NewPhotosResponse for NewsFragment. When the response reports new photos, it binds
 * the response to the fragment's newPhotosBlock, if there is one, and passes the fragment's
 * newPhotosConsumer to a chain built from newPhotosTask(). Otherwise a NoOpConsumer takes that
 * place. In both cases the resulting Disposable is kept in fragment.disposables.
 */
package sova.x.fragments;

import com.vk.core.util.RxUtils;
import com.vk.newsfeed.items.newphotos.NewPhotosResponse;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.j;

final class NewPhotosResponseHandler implements Consumer {
    final NewsFragment fragment;

    NewPhotosResponseHandler(NewsFragment newsFragment) {
        this.fragment = newsFragment;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        NewPhotosResponse newPhotosResponse = (NewPhotosResponse) obj;
        j observable = j.a(fragment.newPhotosTask()).b(io.reactivex.f.a_2.c()).a(io.reactivex.a.b.a_2.a());
        Disposable disposable;
        if (newPhotosResponse.getHasNewPhotos()) {
            // The block may be null, and then only the chain is set up.
            if (fragment.newPhotosBlock != null) {
                fragment.newPhotosBlock.bind(newPhotosResponse);
            }
            disposable = observable.a(fragment.newPhotosConsumer(), RxUtils.emptyConsumer());
        } else {
            disposable = observable.a(new NoOpConsumer(this), RxUtils.emptyConsumer());
        }
        fragment.disposables.a(disposable);
    }
}
