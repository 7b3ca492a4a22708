/*
 * Robolectric test of the picker's selection: the cap set by setMaxCount, the count listener, and
 * the result bundle built by createIntent. The steps run in order, and the final list [4, 2]
 * depends on each one. The third select must be refused at the cap of two. toggle, given a new
 * entry with id 1, must drop the first pick. insert(0, …) must put 4 in front.
 */
package com.vk.attachpicker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.vk.mediastore.MediaStoreEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PickerIntentsTest {

    private static MediaStoreEntry entry(int id, boolean video) {
        // The content URI carries the id, so each pick can be checked by URI in the result.
        MediaStoreEntry e = new MediaStoreEntry(id, Uri.parse("content://media/external/" + id), video ? 5 : 0, 0);
        e.isVideo = video;
        return e;
    }

    /** The gallery keeps at most maxCount picks, in order, and hands them back the way the screens read them. */
    @Test
    public void selectionIsCappedAndReturnedInOrder() {
        PickerIntents picker = new PickerIntents();
        // A one-element array lets the lambda store the latest count, because a lambda cannot
        // assign a local variable.
        final int[] lastCount = {-1};
        picker.setCountListener(count -> lastCount[0] = count);
        picker.setMaxCount(2);
        picker.select(0, entry(1, false));
        picker.select(1, entry(2, true));
        picker.select(2, entry(3, false));
        picker.toggle(entry(1, false));
        picker.insert(0, entry(4, false));
        assertEquals(2, lastCount[0]);

        // The picks come back in one bundle: their URIs under "result_files" and a parallel
        // boolean array of video flags, in the same order.
        Bundle b = picker.createIntent().getBundleExtra("result_attachments");
        ArrayList<Uri> files = b.getParcelableArrayList("result_files");
        assertEquals(Uri.parse("content://media/external/4"), files.get(0));
        assertEquals(Uri.parse("content://media/external/2"), files.get(1));
        assertArrayEquals(new boolean[]{false, true}, b.getBooleanArray("result_video_flags"));
    }
}
