/*
 * Lifecycle contract: save state to a Bundle, restore it from one, and react to resume and pause.
 */
package com.vk.music.model;

import android.os.Bundle;
import android.support.annotation.NonNull;

public interface StatefulModel {
    @NonNull
    Bundle saveState();

    void restoreState(@NonNull Bundle bundle);

    void onResume();

    void onPause();
}
