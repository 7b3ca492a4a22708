package com.vk.attachpicker;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.vk.attachpicker.fragment.GalleryFragment;

/**
 * The photo and video picker screen: the gallery (GalleryFragment) with the options the caller
 * put in the intent (single_mode, media_type, camera_enabled, video_max_length_ms ...). The chosen
 * media comes back as this activity's result.
 */
public class PhotoVideoAttachActivity extends AttachActivity {
    private static final int CONTAINER_ID = android.R.id.content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            GalleryFragment gallery = new GalleryFragment();
            Bundle args = getIntent().getExtras();
            gallery.setArguments(args != null ? args : new Bundle());
            getFragmentManager().beginTransaction().add(CONTAINER_ID, gallery).commit();
        }
    }
}
