package com.vk.navigation;

import android.content.Intent;

/** Receives the activity results of the screen that hosts it (see ScreenRegistry). */
public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
