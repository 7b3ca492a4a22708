package me.brasavel.appkit.utils;

import android.content.res.Resources;
import android.view.View;

/** dp to pixels and a visibility setter that skips views already in that state. */
public final class Dimens {

    private Dimens() {
    }

    public static int dp(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void setVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }
}
