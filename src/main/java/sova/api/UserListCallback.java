package sova.api;

import java.lang.ref.WeakReference;

import me.brasavel.appkit.fragments.BaseRecyclerFragment;
import sova.x.data.VKList;

/**
 * Hands a page of a list request to the list screen that sent it (onDataLoaded), or its error
 * (onError); nothing once the screen is gone.
 */
public class UserListCallback<T> implements ResultListener<VKList<T>> {
    private final WeakReference<BaseRecyclerFragment<T>> fragment;

    public UserListCallback(BaseRecyclerFragment<T> fragment) {
        this.fragment = new WeakReference<>(fragment);
    }

    @Override
    public void onResult(VKList<T> result) {
        BaseRecyclerFragment<T> f = fragment.get();
        if (f != null && f.getActivity() != null) {
            f.onDataLoaded(result);
        }
    }

    @Override
    public void onError(ApiRequest2.ApiError error) {
        BaseRecyclerFragment<T> f = fragment.get();
        if (f != null && f.getActivity() != null) {
            f.onError(error);
        }
    }
}
