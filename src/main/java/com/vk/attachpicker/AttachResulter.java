package com.vk.attachpicker;

import android.content.Intent;

/**
 * Takes the picker's result (the chosen or edited media, as an Intent) for the host screen.
 */
public interface AttachResulter {
    void onResult(Intent data);
}
