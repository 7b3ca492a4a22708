/*
 * Static helpers that save, restore, pause and resume a varargs list of models. They use the same
 * "s" plus index sub-bundle keys as CompositeStatefulModel, so both produce the same Bundle
 * layout.
 */
package com.vk.music.model;

import android.os.Bundle;
import android.support.annotation.NonNull;

// Every helper here handles exactly the first two models passed in.
final class StateHelper {
    static void saveStates(@NonNull Bundle bundle, @NonNull StatefulModel... statefulModelArr) {
        int i = 0;
        int i2 = 0;
        // Passing fewer than two models throws ArrayIndexOutOfBoundsException, and any models
        // after the second are ignored.
        while (i < 2) {
            StatefulModel statefulModel = statefulModelArr[i];
            int i3 = i2 + 1;
            bundle.putBundle("s" + i2, statefulModel.saveState());
            i++;
            i2 = i3;
        }
    }

    static void restoreStates(@NonNull Bundle bundle, @NonNull StatefulModel... statefulModelArr) {
        int i = 0;
        int i2 = 0;
        while (i < 2) {
            StatefulModel statefulModel = statefulModelArr[i];
            int i3 = i2 + 1;
            // A missing sub-bundle means that model gets no restoreState call.
            Bundle bundle2 = bundle.getBundle("s" + i2);
            if (bundle2 != null) {
                statefulModel.restoreState(bundle2);
            }
            i++;
            i2 = i3;
        }
    }

    static void pauseAll(@NonNull StatefulModel... statefulModelArr) {
        for (int i = 0; i < 2; i++) {
            statefulModelArr[i].onPause();
        }
    }

    static void resumeAll(@NonNull StatefulModel... statefulModelArr) {
        for (int i = 0; i < 2; i++) {
            statefulModelArr[i].onResume();
        }
    }
}
