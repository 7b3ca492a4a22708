package sova.x;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.facebook.soloader.SoLoader;
import com.vk.core.util.AppContextHolder;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;

import sova.x.audio.player.PlayerService;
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
        // the device's camera (Robolectric's): one back camera that records at 480p; the story camera opens it
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        org.robolectric.shadows.ShadowCamcorderProfile.addProfile(0, android.media.CamcorderProfile.QUALITY_480P,
                org.robolectric.shadows.ShadowCamcorderProfile.createProfile(30, android.media.CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 640, 480, 3, 128000, 44100, 1));
        // other tests of this sandbox may have set the holder; VKApplication skips its start-up while it is set
        // Robolectric hands a bound service no binder of its own: the music player's service gives its binder here, as
        // the system would, and is created once the application is (a bind during the start connects after that)
        Intent intent = new Intent(this, PlayerService.class);
        ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class, intent);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, PlayerService.class),
                player.get().onBind(intent));
        AppContextHolder.appContext = null;
        super.onCreate();
        player.create();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // the call engine's state is one for the process: a call that a test left going ends, and the next test's calls
        // start from idle (the finished call's pause to idle was a message of this test's main looper, which is dropped)
        if (!com.vk.voip.VoipViewModel.INSTANCE.isIdle()) {
            com.vk.voip.VoipViewModel.INSTANCE.declineOrHang(0, true);
            com.vk.voip.VoipViewModel.INSTANCE.dropPendingCall();
        }
        // the messaging engine outlives the test's application (on a device both live as long as the process; the app's
        // sign-out hands the engine on to the next user): it stops while this one's context still takes it
        if (sova.im.ImManager.getEngine() != null) {
            sova.im.ImManager.getEngine().changeConfig(null);
            // the next test's application builds its own engine, for its own stand-in's address, and its notifier
            sova.x.im.sound.NotifierHolder.stop();
            try {
                accessible(sova.im.ImManager.class, "engine").set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        api.stop();
        // the main thread's animation clock keeps the last time it reported; the next test's clock starts lower, and a
        // scroll started in its frames would then end only once its clock passes that time
        try {
            ((ThreadLocal<?>) accessible(android.view.animation.AnimationUtils.class, "sAnimationState").get(null)).remove();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // the nearby tracker (a process-wide object) keeps the test's screens as listeners, its last place and the people
        // found there: the next test's nearby screen would find the tracking started, ask for no place and show them
        try {
            Class<?> tracker = com.vk.friends.recommendations.FriendsLocationTracker.class;
            ((java.util.List<?>) accessible(tracker, "listeners").get(null)).clear();
            accessible(tracker, "lastLocation").set(null, null);
            accessible(tracker, "friends").set(null, java.util.Collections.emptyList());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // the signed-in session ends with the test's process (a static that would outlive it into the next test), as a
        // sign-out ends it: the user's kept news, friends and cache database don't reach the next test's user
        sova.x.auth.VKAuth.logout(null);
        // a friends reload whose answer was a message of this test's main looper never ends: the next one would not start
        try {
            accessible(sova.x.data.Friends.class, "reloading").setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // the next test's application runs onCreate anew (VKApplication skips a second onCreate in one process)
        AppContextHolder.appContext = null;
    }

    private static java.lang.reflect.Field accessible(Class<?> owner, String name) throws NoSuchFieldException {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
