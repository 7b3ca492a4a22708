package com.vk.attachpicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vk.attachpicker.fragment.GalleryFragment;
import com.vk.attachpicker.widget.AttachCounterView;

import sova.x.R;
import sova.x.VKActivity;

/**
 * The photo and video picker screen: the gallery (GalleryFragment) with the options the caller
 * put in the intent (single_mode, media_type, camera_enabled, video_max_length_ms ...). It keeps the
 * selection (at most "selection_limit" items when given) and takes the result of the gallery and its
 * viewer and editors; the attach button at the bottom hands back what is selected. The chosen media
 * comes back as this activity's result. The gallery's bar (album chooser) sits at the top. It is a
 * screen of its own, not the tabbed AttachActivity (there the gallery waits for ensureLoaded() from
 * its tab), so the gallery loads at once.
 */
public class PhotoVideoAttachActivity extends VKActivity implements PickerIntents.Provider, AttachResulter {
    private static final int CONTAINER_ID = android.R.id.content;

    private final PickerIntents pickerIntents = new PickerIntents();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int limit = getIntent().getIntExtra("selection_limit", 0);
        if (limit > 0) {
            pickerIntents.setMaxCount(limit);
        }
        if (savedInstanceState == null) {
            GalleryFragment gallery = new GalleryFragment();
            Bundle args = getIntent().getExtras();
            gallery.setArguments(args != null ? args : new Bundle());
            getFragmentManager().beginTransaction().add(CONTAINER_ID, gallery).commit();
            getFragmentManager().executePendingTransactions();
        }
        // The gallery's own bar (the album chooser or its title) over the top offset of its list.
        GalleryFragment gallery = (GalleryFragment) getFragmentManager().findFragmentById(CONTAINER_ID);
        if (gallery != null) {
            ViewGroup bar = gallery.getToolbar(this);
            bar.setBackgroundColor(0xFFFFFFFF);
            addContentView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    (int) getResources().getDimension(R.dimen.picker_top_offset), Gravity.TOP));
        }
        final AttachCounterView attachButton = new AttachCounterView(this);
        attachButton.setBackgroundResource(R.drawable.picker_btn_blue);
        attachButton.setVisibility(View.GONE);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResult(pickerIntents.createIntent());
            }
        });
        pickerIntents.setCountListener(new PickerIntents.CountListener() {
            @Override
            public void onCountChanged(int count) {
                attachButton.setCount(count);
                attachButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
        });
        addContentView(attachButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.picker_bottom_button_height), Gravity.BOTTOM));
    }

    @Override
    public PickerIntents getPickerIntents() {
        return pickerIntents;
    }

    @Override
    public void onResult(Intent data) {
        setResult(RESULT_OK, data);
        finish();
    }
}
