/*
 * Delivers a call's outcome to subclasses only while the screen it was bound to still exists.
 * onResult passes the result to onSuccess, which passes it to success. onError shows the error
 * code and message through ErrorMessages, using the context from getContext. The context or
 * fragment is held by a weak reference, so the callback does not keep a closed screen alive.
 */
package sova.api;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * A ResultListener that hands the result to onSuccess (then success) and shows the error as a toast.
 * Bound to a fragment, it delivers nothing once the fragment has left its activity.
 */
public abstract class ApiCallback2<T> implements ResultListener<T> {

    private final WeakReference<Context> context;
    private final WeakReference<Fragment> fragment;

    public ApiCallback2() {
        this.context = null;
        this.fragment = null;
    }

    public ApiCallback2(Context context) {
        this.context = context == null ? null : new WeakReference<>(context);
        this.fragment = null;
    }

    public ApiCallback2(Fragment fragment) {
        this.context = null;
        this.fragment = fragment == null ? null : new WeakReference<>(fragment);
    }

    protected Context getContext() {
        // A fragment binding comes first: its context is the fragment's current activity, which is
        // null once the fragment has been collected or has left its activity.
        if (fragment != null) {
            Fragment f = fragment.get();
            return f == null ? null : f.getActivity();
        }
        return context == null ? null : context.get();
    }

    private boolean isDetached() {
        if (fragment != null) {
            Fragment f = fragment.get();
            return f == null || f.getActivity() == null;
        }
        if (context != null) {
            Context c = context.get();
            // A collected context or a finishing activity counts as detached, so neither a result
            // nor an error toast reaches a closing screen. A callback built with no binding is
            // never detached and gets every outcome.
            return c == null || (c instanceof Activity && ((Activity) c).isFinishing());
        }
        return false;
    }

    @Override
    public void onResult(T result) {
        if (isDetached()) return;
        onSuccess(result);
    }

    public void onSuccess(T result) {
        success(result);
    }

    public void success(T result) {
    }

    @Override
    public void onError(ApiRequest2.ApiError error) {
        if (isDetached()) return;
        ErrorMessages.showError(getContext(), error.code, error.message);
    }
}
