package sova.x;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;
import com.vk.analytics.eventtracking.VkTracker;
import com.vk.auth.AuthSettings;
import com.vk.core.util.AppContextHolder;
import com.vk.core.util.TimeoutLock;
import com.vk.extensions.ViewKt;
import com.vk.im.api.ApiConfig;
import com.vk.im.api.ApiExecutor;
import com.vk.im.engine.ImConfig;
import com.vk.im.engine.ImEngine;
import com.vk.im.engine.models.credentials.UserCredentials;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.Observable;

import sova.api.LocalApiServer;
import sova.im.ImManager;
import sova.x.auth.AuthSession;
import sova.x.auth.VKAuth;
import sova.x.mods.SOVA;
import sova.x.audio.player.PlayerService;
import sova.x.upload.UploaderIntentService;
import standin.api.ApiStandIn;

/** What the screen tests share: preparing the app, showing a screen, finding its list, reading and awaiting its texts. */
public final class TestViews {

    private TestViews() {
    }

    /** The first list in the view's tree (depth first), or null. */
    public static RecyclerView findList(View view) {
        return find(view, RecyclerView.class);
    }

    /** The first view of that type in the view's tree (depth first), or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, false);
    }

    /** The first view of that type in the view's tree (depth first), of the shown ones only if asked, or null. */
    public static <T extends View> T find(View view, Class<T> type, boolean shown) {
        if (type.isInstance(view) && (!shown || view.isShown())) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, shown);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Shows the fragment in a new plain activity and waits (5 s at most) until its list has count items. */
    public static RecyclerView showList(Fragment fragment, int count) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = findList(fragment.getView());
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < count); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    /** Runs the main looper until the condition holds (10 s at most), and asserts it does. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The texts of the view's tree in order, each followed by "|". */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Sets the app's contexts, the image loader, the signed-in user 1 and the API's environment (as the start does); answers come from the returned server. */
    public static LocalApiServer prepare() throws Exception {
        return prepare(1, "tok");
    }

    /** As prepare(), with that user signed in with that token. */
    public static LocalApiServer prepare(int userId, String token) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = app;
        VKApplication.appContext = app;
        SOVA.setInstance(app);
        SoLoader.setInTestMode();
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getPath();
        Fresco.initialize(app);
        LocalApiServer api = new LocalApiServer();
        AuthSession.setSettings(new AuthSettings().setUserId(userId).setAccessToken(token));
        AppInitializer.init(app);
        playerService();
        return api;
    }

    /** The web API stand-in on its data, started, with the app's "apiHost" pointed at it and a new session in which no one signed in yet. */
    public static ApiStandIn standIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = app;
        ApiStandIn api = ApiStandIn.fromFile(ApiStandIn.DATA);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("apiHost", api.start()).commit();
        AuthSession.setSettings(new AuthSettings());
        return api;
    }

    /** As standIn(), with Anna (the data's first user) signed in through the app's sign-in call. */
    public static ApiStandIn signedInStandIn() throws Exception {
        ApiStandIn api = standIn();
        VKAuth.authorize("anna@example.org", "owl-night");
        return api;
    }

    /** The messaging API's executor on the server: device "device1", language "ru", and the token "tok" that prepare() signs user 1 in with. */
    public static ApiExecutor imApi(LocalApiServer api) {
        ApiExecutor executor = new ApiExecutor(new ApiConfig(new ApiConfig.ApiConfigBuilder()
                .setContext(RuntimeEnvironment.getApplication()).setHttpApiHost(api.base()).setDeviceId("device1").setLang("ru")));
        executor.getOkHttpExecutor().setCredentials("tok", "");
        return executor;
    }

    /** A new messaging engine of user 1 on the server's API, with no stickers of its own, started: changeConfig(null) stops it. */
    public static ImEngine imEngine(LocalApiServer api) {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = app;
        ImConfig config = new ImConfig.ImConfigBuilder()
                .setContext(app)
                .setDeviceId("device1")
                .setTempDirectory(app.getCacheDir())
                .setEventTracker(VkTracker.instance)
                .setApiConfig(imApi(api))
                .setInternalComponents((sticker, resources, onCacheMiss) -> Observable.empty())
                .setCredentials(new UserCredentials(1, "tok", ""))
                .build();
        ImEngine engine = new ImEngine(config);
        engine.changeConfig(config);
        return engine;
    }

    /** Starts the app's messaging engine for user 1 on the server's API (the engine may come from an earlier test of this process). */
    public static void imManager(LocalApiServer api) {
        Application app = RuntimeEnvironment.getApplication();
        ImManager.init(app);
        ImManager.getEngine().changeConfig(new ImConfig.ImConfigBuilder().copyFrom(ImManager.getEngineConfig())
                .setContext(app).setApiConfig(imApi(api)).setCredentials(new UserCredentials(1, "tok", "")).build());
    }

    /** Robolectric binds no service by itself: the music player's service gives its binder here, as the system would. */
    public static void playerService() {
        playerService(PlayerService.class);
    }

    /** The player service of that class (the music's, or the voice messages' of a chat) gives its binder, as the system would. */
    public static void playerService(Class<? extends android.app.Service> service) {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = app;
        VKApplication.appContext = app;
        Intent player = new Intent(app, service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                Robolectric.buildService(service, player).create().get().onBind(player));
    }

    /** Runs the main looper (laying the window out) until the activity shows every text, at most 5 s; says whether it does. */
    public static boolean await(Activity activity, String... texts) throws Exception {
        return JobRun.await(activity.getWindow().getDecorView(), true, 5000, texts) != null;
    }

    /**
     * Opens the locks that guarded clicks share (ViewKt's, and setClickListener's): they may still hold the time of another test's click (the clock starts
     * again for each test).
     */
    public static void openClickLock() throws Exception {
        Field locked = TimeoutLock.class.getDeclaredField("locked");
        locked.setAccessible(true);
        locked.setBoolean(ViewKt.getClickLock(), false);
        locked.setBoolean(com.vk.core.extensions.ViewExtKt.getViewExtClickLock(), false);
    }

    /** A finger's tap (down, up) on the middle of the view, given to its window as a device does. */
    public static void touch(View v) throws Exception {
        touch(v, 50);
    }

    /** A finger held ms on the middle of the view, then lifted: window points, and raw points on the screen as a device gives (a popup's views read those). */
    public static void touch(View v, int ms) throws Exception {
        int[] window = new int[2];
        int[] screen = new int[2];
        v.getLocationInWindow(window);
        v.getLocationOnScreen(screen);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, screen[0] + v.getWidth() / 2f, screen[1] + v.getHeight() / 2f, 0);
            e.offsetLocation(window[0] - screen[0], window[1] - screen[1]);
            v.getRootView().dispatchTouchEvent(e);
            JobRun.idle(action == MotionEvent.ACTION_DOWN ? ms : 500);
        }
    }

    /** A tap on a tab: the pager slides to its page over the frames that a device draws (Robolectric draws none). */
    public static void tab(Activity a, String title) throws Exception {
        JobRun.tap(JobRun.await(a, title, 2000));
        for (int i = 0; i < 5; i++) {
            JobRun.idle(200);
            a.getWindow().getDecorView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
        }
    }

    /** Starts the services of that class that the app asked the system to start, as the system would; the last one, or null. */
    public static <T extends android.app.Service> org.robolectric.android.controller.ServiceController<T> started(Activity a, Class<T> cls) {
        org.robolectric.android.controller.ServiceController<T> service = null;
        for (Intent started; (started = shadowOf(a.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(cls.getName())) {
                service = Robolectric.buildService(cls, started).create().startCommand(0, 1);
            }
        }
        return service;
    }

    /** The upload service runs what was started for it, as the system would. */
    public static void runUploads() throws Exception {
        Method handle = UploaderIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(UploaderIntentService.class.getName())) {
                handle.invoke(Robolectric.buildService(UploaderIntentService.class, started).create().get(), started);
            }
        }
    }

    /** A device's media store for a test: its query gives the rows; it takes no changes. */
    public abstract static class MediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
