/*
 * Two builder types that add nothing to the platform AlertDialog.Builder, the second extending the
 * first.
 */
package sova.x;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's alert dialog builders.
 */
public final class AlertDialogs {

    /**
     * Private: only the nested builders are used.
     */
    private AlertDialogs() {
    }

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }

    public static class AlertDialogBuilder extends Builder {
        public AlertDialogBuilder(Context context) {
            super(context);
        }
    }
}
