package sova.media;

import android.support.annotation.Nullable;

/**
 * A list whose rows may hold videos that play by themselves (the discover grid): the focus manager
 * asks it which media stands at an adapter position, the positions shifted by getItemOffset (rows
 * the adapter shows before its own).
 */
public interface MediaOwner {
    int getItemOffset();

    @Nullable
    Media getMediaAt(int position);
}
