package sova.x.live.base;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveRtmpHelperTest {

    @Before
    public void setUp() {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    /** The player gets an rtmp address as it is, once, and the stream completes. */
    @Test
    public void rtmpUrlIsPlayedAsItIs() {
        LiveRtmpHelper.resolveRtmpUrl("rtmp://live.example/app/key").test()
                .assertValue("rtmp://live.example/app/key")
                .assertComplete();
    }

    /** An empty address and one that is neither rtmp nor https fail with their own message. */
    @Test
    public void unusableUrlsFail() {
        assertEquals("Empty RTMP url", LiveRtmpHelper.resolveRtmpUrl("").test().errors().get(0).getMessage());
        assertEquals("Unsupported RTMP url", LiveRtmpHelper.resolveRtmpUrl("http://live.example/key").test().errors().get(0).getMessage());
    }
}
