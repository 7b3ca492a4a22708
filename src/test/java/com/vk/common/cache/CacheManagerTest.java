/*
 * Robolectric test of CacheManager, which stores lists of stream-parcelable objects under a name.
 * The lists are read back as an observable whose first value the tests block on. Files named after
 * the key sit in the cache directory's "serializer_cache" folder, written in Serializer's stream
 * format. A file that cannot be read gives an empty list and is deleted.
 */
package com.vk.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.vk.core.serialize.Serializer;
import com.vk.core.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import sova.x.UserProfile;

/** The list cache: stored lists come back, from memory or from their file; broken files are dropped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheManagerTest {
    private File dir;

    @Before
    public void setUp() {
        AppContextHolder.appContext = RuntimeEnvironment.getApplication();
        // The tests write raw files into this folder, matching where CacheManager looks a name up.
        dir = new File(AppContextHolder.appContext.getCacheDir(), "serializer_cache");
        // The folder is created first, so the direct FileOutputStream writes below do not fail.
        dir.mkdirs();
    }

    private static UserProfile user(int id) {
        UserProfile p = new UserProfile();
        p.uid = id;
        p.firstName = "U" + id;
        return p;
    }

    @Test
    public void savedListComesBackAndRemoveEmptiesIt() {
        CacheManager.save("users", Arrays.asList(user(1), user(2)));
        // blockingFirst waits for the first list emitted; the saved order is kept, so index 1 is
        // the user with id 2.
        List<UserProfile> list = CacheManager.<UserProfile>get("users").blockingFirst();
        assertEquals(2, list.size());
        assertEquals(2, list.get(1).uid);

        CacheManager.remove("users");
        // After remove, get gives an empty list rather than an error.
        assertTrue(CacheManager.<UserProfile>get("users").blockingFirst().isEmpty());
    }

    @Test
    public void listIsReadFromItsFile() throws Exception {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "from_disk")));
        // The file is written in the same stream format that the cache reads back.
        Serializer.forOutput(out).writeStreamParcelableList(Arrays.asList(user(7)));
        out.close();

        List<UserProfile> list = CacheManager.<UserProfile>load("from_disk", true).blockingFirst();
        assertEquals(1, list.size());
        assertEquals("U7", list.get(0).firstName);
        // read with remove: the entry is gone
        assertFalse(new File(dir, "from_disk").exists());
    }

    @Test
    public void brokenFileGivesAnEmptyListAndIsDeleted() throws Exception {
        File f = new File(dir, "broken");
        FileOutputStream out = new FileOutputStream(f);
        // Six raw bytes, not written through a Serializer.
        out.write(new byte[] {0, 0, 0, 3, 1, 2});
        out.close();

        // A file that cannot be read gives an empty list rather than an error, and the file is
        // deleted.
        assertTrue(CacheManager.<UserProfile>get("broken").blockingFirst().isEmpty());
        assertFalse(f.exists());
    }
}
