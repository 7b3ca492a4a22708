/*
 * Robolectric test of the album spinner adapter. Its rows are the given albums, then extra entries
 * for other sources. The number of extra entries depends on the third constructor argument: 111
 * gives two and 333 gives one.
 */
package com.vk.attachpicker.adapter;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vk.core.util.AppContextHolder;
import com.vk.mediastore.MediaAlbum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import sova.x.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlbumSpinnerAdapterTest {

    /**
     * The gallery's album chooser: the device's albums, then the entries that open another app's
     * picker; an album's row shows its name and, when it has any, its count.
     */
    @Test
    public void listsAlbumsThenOtherSources() {
        Application app = RuntimeEnvironment.getApplication();
        // The static application context is set before the adapter is built, so any code that
        // reads AppContextHolder finds the test application.
        AppContextHolder.appContext = app;
        ArrayList<MediaAlbum> albums = new ArrayList<>();
        albums.add(new MediaAlbum(1, "Camera"));
        albums.add(new MediaAlbum(2, "Empty"));

        AlbumSpinnerAdapter adapter = new AlbumSpinnerAdapter(app, albums, 111);
        assertEquals(4, adapter.getCount());
        // The extra rows are the adapter's shared static items, checked by identity, and they sit
        // right after the two albums at positions 2 and 3.
        assertSame(AlbumSpinnerAdapter.otherPhotoItem, adapter.getEntry(2));
        assertSame(AlbumSpinnerAdapter.otherVideoItem, adapter.getEntry(3));
        // With 333 the count is the two albums plus one extra row.
        assertEquals(3, new AlbumSpinnerAdapter(app, albums, 333).getCount());

        // Position 1 is the album "Empty". The test expects its count view to be GONE, while its
        // title still shows the name.
        View row = adapter.getDropDownView(1, null, new FrameLayout(app));
        assertEquals("Empty", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.tv_photos_count).getVisibility());
    }
}
