package sova.x.im.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.vk.core.util.AppContextHolder;
import com.vk.im.engine.utils.collection.IntArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until sova.x.VKApplication is in the build
public class NotificationsManagerTest {
    private NotificationManager system;

    @Before
    public void setUp() {
        AppContextHolder.appContext = RuntimeEnvironment.getApplication();
        system = (NotificationManager) AppContextHolder.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void newMessagesShowOneNotificationPerDialogUntilRead() {
        NotificationsManager.INSTANCE.showNewMessages(100, IntArrayList.fromArray(new int[]{5, 6}));
        NotificationsManager.INSTANCE.showNewMessages(200, IntArrayList.of(9));
        assertEquals(2, shadowOf(system).size());

        // Reading up to message 5 leaves message 6 unread: the notification stays.
        NotificationsManager.INSTANCE.onMsgRead(100, 5);
        assertEquals(2, shadowOf(system).size());

        NotificationsManager.INSTANCE.onMsgRead(100, 6);
        NotificationsManager.INSTANCE.onMsgDeleted(200, IntArrayList.of(9));
        assertEquals(0, shadowOf(system).size());
    }
}
