package sova.x.fragments.lives;

import android.content.Context;

/**
 * How many live lists are on screen: a list adds 1 when it resumes and takes it back when it pauses.
 */
final class VisibleLivesCounter {

    private static int count;

    /** Adds delta (+1 shown, -1 hidden) to the process-wide count. */
    void add(Context context, int delta) {
        count += delta;
    }
}
