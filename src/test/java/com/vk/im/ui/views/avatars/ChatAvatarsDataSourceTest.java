package com.vk.im.ui.views.avatars;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;
import com.vk.im.engine.models.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** A chat's composed avatar ends when one of its member images cannot be fetched. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatAvatarsDataSourceTest {

    @Test
    public void failedMemberImageFailsTheAvatar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SoLoader.setInTestMode();
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getPath();
        Fresco.initialize(app);
        DataSource<?> avatar = ChatAvatarsDataSource.ChatAvatarsFactory.createDataSource(Arrays.asList(
                new Image(50, 50, "file:///missing/boris.png"), new Image(50, 50, "file:///missing/clara.png")), 100, 2);
        for (int i = 0; i < 100 && !avatar.isFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(avatar.hasFailed());
    }
}
