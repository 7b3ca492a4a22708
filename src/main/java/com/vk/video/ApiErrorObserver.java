/*
 * A reactive observer base that passes each item to onSuccess, ignores completion and turns
 * APIException errors into messages for the user. An error that has a response goes to the
 * fragment if it is a LoaderFragment, and otherwise to ErrorMessages when a context is available.
 * Other throwables are only logged.
 */
package com.vk.video;

import android.app.Fragment;
import android.content.Context;

import me.brasavel.appkit.fragments.LoaderFragment;

import sova.api.APIException;
import sova.api.ErrorMessages;
import sova.app.utils.L;

public abstract class ApiErrorObserver<T> extends io.reactivex.observers.DisposableObserver<T> {

    private Fragment fragment;

    private Context context;

    public ApiErrorObserver() {}

    public ApiErrorObserver(Context context) {
        this.context = context;
    }

    /**
     * Final and empty, so subclasses cannot react to completion.
     */
    @Override
    public final void onComplete() {}

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    /** The result, for subclasses that take it here rather than in onNext. */
    public void onSuccess(T t) {
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof APIException) {
            final APIException err = (APIException) e;

            // An APIException with no errorResponse is dropped with neither a message nor a log
            // entry.
            if (err.errorResponse != null) {
                if (fragment instanceof LoaderFragment) {
                    ((LoaderFragment) fragment).onError(err.errorResponse.message);
                } else {
                    Context context = this.context;
                    // Falls back to the fragment's activity and caches it in the context field for
                    // later errors.
                    if (context == null && fragment != null) context = this.context = fragment.getActivity();
                    if (context != null) ErrorMessages.showError(context, err.code, err.errorResponse.message);
                }
            }
        } else {
            L.d(e);
        }
    }
}
