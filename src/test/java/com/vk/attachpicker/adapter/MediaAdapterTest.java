/*
 * Robolectric test of the picker grid adapter. Position 0 is the camera header, and entries
 * follow, shifted by getHeaderCount. The view type from getItemViewType picks the holder built by
 * onCreateViewHolder. The empty flag set by setEmptyViewVisible is applied when the camera row is
 * bound, which shows the "no media" text inside that row.
 */
package com.vk.attachpicker.adapter;

import android.app.Application;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.vk.attachpicker.PickerIntents;
import com.vk.attachpicker.holder.MediaHolder;
import com.vk.mediastore.MediaStoreEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import sova.x.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaAdapterTest {

    private static MediaStoreEntry entry(int id) {
        // The id is passed both in the URI and as the last argument. getItemId(2) is therefore
        // expected to give 9 for the second entry.
        return new MediaStoreEntry(id, Uri.parse("content://media/external/images/media/" + id), 0, id);
    }

    /**
     * The picker's grid: the camera row first, then one cell per entry of the album; an empty album
     * shows the "no media" line in the camera row.
     */
    @Test
    public void gridShowsCameraRowThenEntries() {
        Application app = RuntimeEnvironment.getApplication();
        MediaAdapter adapter = new MediaAdapter(app, new PickerIntents(), new CameraHeaderFactory(0, false), false);
        ArrayList<MediaStoreEntry> entries = new ArrayList<>();
        entries.add(entry(7));
        entries.add(entry(9));
        adapter.setEntries(entries);
        // The callbacks do nothing, but a listener is set before the camera row is bound later in
        // the test.
        adapter.setHeaderListener(new CameraListener() {
            @Override
            public void onPhotoClick() {
            }

            @Override
            public void onVideoClick() {
            }

            @Override
            public void onStoryClick() {
            }
        });

        // Two entries plus one header row give 3 items.
        assertEquals(3, adapter.getItemCount());
        assertEquals(1, adapter.getHeaderCount());
        // Position 2 minus one header is entry index 1, the entry with id 9.
        assertEquals(9, adapter.getItemId(2));
        FrameLayout parent = new FrameLayout(app);
        // Position 1 is an entry, so its view type must produce a MediaHolder.
        RecyclerView.ViewHolder cell = adapter.onCreateViewHolder(parent, adapter.getItemViewType(1));
        assertTrue(cell instanceof MediaHolder);

        // The flag is set before the bind, so onBindViewHolder shows tv_empty while ll_camera also
        // stays visible.
        adapter.setEmptyViewVisible(true);
        RecyclerView.ViewHolder camera = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(camera, 0);
        assertEquals(View.VISIBLE, camera.itemView.findViewById(R.id.ll_camera).getVisibility());
        assertEquals(View.VISIBLE, camera.itemView.findViewById(R.id.tv_empty).getVisibility());
    }
}
