package sova.x.directshare;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.service.chooser.ChooserTarget;

import com.vk.core.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import sova.api.LocalApiServer;
import sova.im.ImManager;
import sova.x.SendActivity;
import sova.x.TestViews;
import sova.x.UserProfile;
import sova.x.data.Friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share sheet's direct-share targets: each of the signed-in user's first friends, with his avatar, opens
 * SendActivity with him as the recipient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImDirectShareServiceTest {

    private LocalApiServer api;
    private String photo;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = app;
        // the photos' server is gone: the avatars show their failure picture (no picture decodes without the
        // device's native libraries)
        LocalApiServer gone = new LocalApiServer();
        photo = gone.base() + "/photo.jpg";
        gone.stop();
        api = TestViews.prepare();
        ImManager.init(app);
    }

    @After
    public void tearDown() {
        Friends.clearCache();
        api.stop();
    }

    @Test
    public void friendBecomesATargetOpeningHisChat() throws Exception {
        // the service offers the first five friends, from the friend list the app loads
        StringBuilder items = new StringBuilder();
        String[] names = {"Ivo Berg", "Eva Moss", "Oli Dahl", "Ada Holm", "Max Lund"};
        for (int i = 0; i < names.length; i++) {
            items.append(i == 0 ? "" : ",").append("{\"id\":").append(5 + i).append(",\"first_name\":\"").append(names[i].split(" ")[0])
                    .append("\",\"last_name\":\"").append(names[i].split(" ")[1]).append("\",\"photo_100\":\"").append(photo).append("\"}");
        }
        api.answer("/method/friends.get", "{\"response\":{\"count\":5,\"items\":[" + items + "]}}");
        Friends.clearCache();
        // a reload another test started may still wait for its answer on that test's main looper, which runs no more
        Field reloading = Friends.class.getDeclaredField("reloading");
        reloading.setAccessible(true);
        reloading.setBoolean(null, false);
        ArrayList<UserProfile> friends = new ArrayList<>();
        for (int i = 0; i < 100 && friends.size() < 5; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            friends.clear();
            Friends.getFriends(friends);
        }
        ImDirectShareService service = Robolectric.buildService(ImDirectShareService.class).create().get();

        // the avatar is drawn on the main thread while the service waits for it
        AtomicReference<List<ChooserTarget>> targets = new AtomicReference<>();
        Thread worker = new Thread(() -> targets.set(service.onGetChooserTargets(
                new ComponentName(service, SendActivity.class), new IntentFilter())));
        worker.start();
        for (int i = 0; i < 200 && worker.isAlive(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(targets.get());
        assertEquals(5, targets.get().size());
        // ranked by score, ascending: the two other friends first, then the top three in their order
        ChooserTarget target = targets.get().get(2);
        assertEquals("Ivo Berg", target.getTitle().toString());
        assertEquals(1.0f, target.getScore(), 0f);
        assertEquals(SendActivity.class.getName(), target.getComponentName().getClassName());
        assertEquals(5, target.getIntentExtras().getInt("sova.x.EXTRA_RECIPIENT_UID"));
    }
}
