package com.vk.attachpicker;

import sova.x.VKActivity;

/**
 * The attach picker: the host of the picker screens (gallery, stories, documents, gifts), which
 * check for it to fit themselves into its tabs. The screens close the whole picker through close().
 */
public abstract class AttachActivity extends VKActivity {

    /** Leaves the picker without a choice. */
    public void close() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
