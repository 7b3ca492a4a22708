package sova.x;

import android.preference.PreferenceManager;

import com.facebook.soloader.SoLoader;
import com.vk.core.util.AppContextHolder;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

import standin.api.ApiStandIn;

/**
 * The application of every Robolectric test that takes the manifest's one: VKApplication, pointed through its own
 * "apiHost" setting at the web API stand-in (stubs/standin/api), which runs for the test, and with the image loader's
 * native libraries in SoLoader's test mode.
 */
public class TestVKApplication extends VKApplication implements TestLifecycleApplication {

    static ApiStandIn api;

    @Override
    public void onCreate() {
        // the image loader's native libraries are a device's: Fresco runs without them here (an empty library folder)
        SoLoader.setInTestMode();
        getApplicationInfo().nativeLibraryDir = getCacheDir().getPath();
        try {
            api = ApiStandIn.fromFile(ApiStandIn.DATA);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("apiHost", api.start()).commit();
        } catch (Exception e) {
            throw new IllegalStateException("the web API stand-in did not start", e);
        }
        // other tests of this sandbox may have set the holder; VKApplication skips its start-up while it is set
        AppContextHolder.appContext = null;
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // the messaging engine outlives the test's application: it stops while this one's context still takes it
        if (sova.im.ImManager.getEngine() != null) {
            sova.im.ImManager.getEngine().changeConfig(null);
            // the next test's application builds its own engine, for its own stand-in's address
            try {
                java.lang.reflect.Field engine = sova.im.ImManager.class.getDeclaredField("engine");
                engine.setAccessible(true);
                engine.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        api.stop();
        // the next test's application runs onCreate anew (VKApplication skips a second onCreate in one process)
        AppContextHolder.appContext = null;
    }
}
