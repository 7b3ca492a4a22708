package sova.api;

import android.app.Fragment;
import android.content.Context;

/**
 * The ApiCallback2 that screens subclass by this name: success(result) (or onSuccess) gets the
 * result, errors are shown as a toast, and nothing is delivered once the screen is gone.
 */
public abstract class SimpleCallback<T> extends ApiCallback2<T> {

    public SimpleCallback() {
    }

    public SimpleCallback(Context context) {
        super(context);
    }

    public SimpleCallback(Fragment fragment) {
        super(fragment);
    }
}
