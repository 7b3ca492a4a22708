package sova.api;

import android.app.Fragment;
import android.content.Context;

/**
 * An ApiCallback2 for calls whose callers only need to know that they succeeded: onSuccess() / success().
 */
public abstract class ApiCallback<T> extends ApiCallback2<T> {

    public ApiCallback() {
    }

    public ApiCallback(Context context) {
        super(context);
    }

    public ApiCallback(Fragment fragment) {
        super(fragment);
    }

    @Override
    public void success(T result) {
        onSuccess();
    }

    public void onSuccess() {
        success();
    }

    public void success() {
    }
}
