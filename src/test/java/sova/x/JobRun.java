package sova.x;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import sova.sync.im.VkImSyncService;
import standin.api.ApiStandIn;

/**
 * What the job tests share (tests named *JobsTest, in the start's JVM with TestVKApplication): the launcher, the sign-in
 * of a user of the stand-in's data on the sign-in screen, waiting, finding shown texts and opening started activities.
 */
public final class JobRun {
    public static ActivityController<MainActivity> main;

    private JobRun() {
    }

    /** The web API stand-in of the running test. */
    public static ApiStandIn api() {
        return TestVKApplication.api;
    }

    /** Starts the launcher as the user does, signs in on the sign-in screen it opens, and comes back to the main screen. */
    public static MainActivity signIn(String login, String password) throws Exception {
        TestViews.openClickLock();
        // the window is as big as await() lays it out (not Robolectric's 320x470), so a finger's up lands where its down did
        RuntimeEnvironment.setQualifiers("+w480dp-h800dp");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return signInForm(login, password);
    }

    /** Signs in on the sign-in screen that the main screen (main) opened, as the user does, and comes back to the main screen. */
    public static MainActivity signInForm(String login, String password) throws Exception {
        ShadowActivity.IntentForResult signIn = shadowOf(main.get()).getNextStartedActivityForResult();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, signIn.intent).setup().get();
        ((EditText) auth.findViewById(R.id.auth_login)).setText(login);
        ((EditText) auth.findViewById(R.id.auth_password)).setText(password);
        auth.findViewById(R.id.auth_sign_in).performClick();
        for (int i = 0; i < 200 && !auth.isFinishing(); i++) {
            idle(50);
        }
        shadowOf(main.get()).receiveResult(signIn.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        main.pause().resume();
        idle(1500);
        return main.get();
    }

    /** Signs in as Anna, the first user of the stand-in's data. */
    public static MainActivity signIn() throws Exception {
        return signIn("anna@example.org", "owl-night");
    }

    /** The storage permissions granted, as the user grants them when a gallery asks. */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Lets about ms milliseconds pass on the wall clock (the stand-in answers on other threads) and on the main looper's. */
    public static void idle(int ms) throws Exception {
        for (int i = 0; i < Math.max(1, ms / 50); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /** The activity that the given one started last, set up and shown, or null. */
    public static Activity next(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, next).setup().get();
        idle(1000);
        return a;
    }

    /** The activity of that class that was started last, set up as the system would show it (others started before are passed over). */
    public static <T extends Activity> T nextOf(Class<T> cls) throws Exception {
        return cls.cast(nextWhere(next -> next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())));
    }

    /** The started screen whose extras name the fragment, set up as the system would show it (others started before are passed over). */
    public static Activity nextWith(String fragment) throws Exception {
        return nextWhere(next -> String.valueOf(next.getExtras()).contains(fragment));
    }

    /** The first started screen whose intent matches, set up as the system would show it (others started before are passed over). */
    private static Activity nextWhere(java.util.function.Predicate<Intent> matches) throws Exception {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (matches.test(next)) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                Activity activity = Robolectric.buildActivity(cls, next).setup().get();
                idle(500);
                return activity;
            }
        }
        return null;
    }

    /** Forgets what was started so far, so next() gives what the job opens. */
    public static void drainStarted(Activity a) {
        while (shadowOf(a).getNextStartedActivity() != null) {
            // taken
        }
        while (shadowOf(a).getNextStartedActivityForResult() != null) {
            // taken
        }
    }

    /** Lays the window out at 480x800 and waits (ms at most) until a shown TextView has the text; returns it or null. */
    public static TextView await(Activity a, String text, int ms) throws Exception {
        return await(a.getWindow().getDecorView(), false, ms, text);
    }

    /**
     * Lays the window that holds the view out at 480x800 and waits (ms at most) until shown TextViews in the view have all the texts (each whole, or
     * within its text); returns the last text's or null.
     */
    public static TextView await(View in, boolean whole, int ms, String... texts) throws Exception {
        for (int i = 0; i < Math.max(1, ms / 50); i++) {
            layout(in.getRootView());
            TextView t = null;
            for (String text : texts) {
                if ((t = find(in, text, whole)) == null) {
                    break;
                }
            }
            if (t != null) {
                return t;
            }
            idle(50);
        }
        return null;
    }

    /** Lays the window (or the view) out at 480x800, as a device's screen does before the user looks. */
    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The shown TextView whose text contains the given text, or null. */
    public static TextView find(View view, String text) {
        return find(view, text, false);
    }

    /** The shown TextView whose text is the given text (whole) or contains it, or null. */
    public static TextView find(View view, String text, boolean whole) {
        if (view instanceof TextView && view.isShown()
                && (whole ? text.contentEquals(((TextView) view).getText()) : ((TextView) view).getText().toString().contains(text))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView f = find(((ViewGroup) view).getChildAt(i), text, whole);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Clicks the view, or the nearest clickable view that holds it. */
    public static void tap(View view) throws Exception {
        View v = view;
        while (v != null && !v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        (v != null && v.isClickable() ? v : view).performClick();
        idle(300);
    }

    /** Opens the menu tab, as the user taps it. */
    public static void menu(MainActivity main) throws Exception {
        // the tab bar makes its items when it is laid out
        await(main, "", 100);
        // the guarded clicks' lock may still hold another test's click
        TestViews.openClickLock();
        main.findViewById(R.id.tab_menu).performClick();
        idle(500);
    }

    /** Opens the menu tab and taps its row with the text. */
    public static void menu(MainActivity main, String row) throws Exception {
        menu(main);
        // rows below the screen's end come into view as the user scrolls the menu
        tap(scrollTo(main.findViewById(R.id.recycle), row, 3000, 400, 5));
        idle(500);
    }

    /**
     * Scrolls the list down as the user does, step pixels at a time (tries at most), until a shown TextView of its window has the text, looked for
     * first for ms (while the list loads), then for a tenth of a second after each step; returns it or null.
     */
    public static TextView scrollTo(View list, String text, int ms, int step, int tries) throws Exception {
        TextView view = await(list.getRootView(), false, ms, text);
        for (int i = 0; view == null && i < tries; i++) {
            list.scrollBy(0, step);
            view = await(list.getRootView(), false, 100, text);
        }
        return view;
    }

    /** Waits (ms at most) until no shown view of the activity has the text; true when it is gone. */
    public static boolean gone(Activity a, String text, int ms) throws Exception {
        for (int i = 0; i < ms / 100; i++) {
            if (await(a, text, 50) == null) {
                return true;
            }
            idle(50);
        }
        return await(a, text, 50) == null;
    }

    /** Opens Night owls from the menu's communities (what was started before is passed over); its page, once it shows the name. */
    public static Activity community(MainActivity main) throws Exception {
        drainStarted(main);
        menu(main, "Communities");
        tap(await(main, "Night owls", 3000));
        Activity community = next(main);
        await(community, "Night owls", 3000);
        return community;
    }

    /** Opens the Messages tab of the signed-in main screen, with the messaging engine's sync service started as the system would. */
    public static MainActivity openMessages(MainActivity main) throws Exception {
        // Robolectric hands a bound service no binder: the chat's voice message player gets it here
        TestViews.playerService(AudioMessagePlayerService.class);
        TestViews.started(main, VkImSyncService.class);
        main.findViewById(R.id.menu_messages).performClick();
        idle(500);
        return main;
    }

    /** Opens the conversation with the title, as the user taps its row in the Messages tab. */
    public static Activity openChat(Activity main, String title) throws Exception {
        tap(await(main, title, 5000));
        Activity chat = next(main);
        idle(1000);
        return chat;
    }

    /** Scrolls the main screen's news through, and back to its top; whether the posts (a part of each text) all show there, in that order. */
    public static boolean newsInOrder(MainActivity main, String... posts) {
        RecyclerView news = TestViews.findList(main.findViewById(R.id.fragment_wrapper));
        String shown = "";
        for (int i = 0; i < 10; i++, news.scrollBy(0, 300)) {
            layout(main.getWindow().getDecorView());
            shown += TestViews.texts(news);
        }
        news.scrollToPosition(0);
        int at = -1;
        for (String post : posts) {
            if (shown.indexOf(post) <= at) {
                return false;
            }
            at = shown.indexOf(post);
        }
        return true;
    }

    /** A method of the web API called as another user of the stand-in's data (another device). */
    public static String call(String login, String password, String method, String form) throws Exception {
        String base = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("apiHost", null);
        String token = new JSONObject(post(base + "/token", "grant_type=password&username=" + URLEncoder.encode(login, "UTF-8")
                + "&password=" + password)).getString("access_token");
        return post(base + "/method/" + method, form + "&access_token=" + token);
    }

    /** That user's newest message with the peer, as the web API gives it to another device. */
    public static JSONObject lastMessage(String login, String password, int peer) throws Exception {
        return new JSONObject(call(login, password, "messages.getHistory", "peer_id=" + peer + "&count=1"))
                .getJSONObject("response").getJSONArray("items").getJSONObject(0);
    }

    private static String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
