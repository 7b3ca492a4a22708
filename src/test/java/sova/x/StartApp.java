/*
 * Checks that the app's classes are in the build, then runs the nested Robolectric class in a
 * separate JUnit run and reports its outcome. The outer test reads the manifest as plain text,
 * picks out the application class and the activity to show, and loads each name without running
 * it. Only when every name loads does it run the nested class. That class builds the intent,
 * follows an alias to its target and sets up the activity. It follows at most one handed-on
 * activity, optionally signs in there, then prints the view tree and draws the window. The two
 * classes share nothing but the system properties.
 */
package sova.x;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app in Robolectric, its host here. It creates the Application that the
 * manifest names and starts the launcher activity (or -Dactivity=CLASS, with -Durl=URI as the intent's data),
 * prints the visible views (class, id, text) and writes a PNG of the window to target/start.png. With -Dlogin=... and
 * -Dpassword=... it signs in on the sign-in screen that the launcher opens and then shows the launcher activity again.
 * Left out of the normal test run; chosen with -Dtest=StartApp.
 */
public class StartApp {
    /**
     * Relative to the working directory; the file is searched with regular expressions, not parsed
     * as XML.
     */
    private static final String MANIFEST = "src/main/AndroidManifest.xml";

    @Test
    public void start() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get(MANIFEST)), "UTF-8");
        // Takes the name from the first application tag only; the character class stops at the
        // tag's closing bracket, so a name from a later tag is never taken, and a tag without a
        // name adds no requirement.
        Matcher app = Pattern.compile("<application[^>]*android:name=\"([^\"]+)\"").matcher(manifest);
        StringBuilder missing = new StringBuilder();
        if (app.find()) {
            requireClass(app.group(1), missing);
        }
        String activity = System.getProperty("activity");
        // An empty -Dactivity counts as absent; when no launcher matches, the placeholder text
        // fails the class check and so shows up in the failure message.
        requireClass(activity != null && !activity.isEmpty() ? activity : launcherName(manifest), missing);
        assertTrue("not in the build yet: " + missing, missing.length() == 0);

        // The nested class needs its own Robolectric runner; failures of that run come back in the
        // Result instead of being thrown, so their traces are printed and success is asserted
        // separately.
        Result result = JUnitCore.runClasses(Window.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        assertTrue("the start failed", result.wasSuccessful());
    }

    private static String launcherName(String manifest) {
        // the first enabled activity or activity-alias with the MAIN action; an alias stands for its target
        Matcher m = Pattern.compile("<activity(-alias)?([^>]*)>\\s*<intent-filter>\\s*"
                + "<action android:name=\"android.intent.action.MAIN\"").matcher(manifest);
        // The pattern needs the intent-filter right after the opening tag, with the MAIN action as
        // its first element.
        while (m.find()) {
            if (m.group(2).contains("android:enabled=\"false\"")) {
                continue;
            }
            // For an alias with targetActivity="sova.x.MainActivity", this returns
            // sova.x.MainActivity, not the alias's own name.
            Matcher name = Pattern.compile("android:" + (m.group(1) != null ? "targetActivity" : "name") + "=\"([^\"]+)\"")
                    .matcher(m.group(2));
            if (name.find()) {
                return name.group(1);
            }
        }
        return "(no launcher activity in the manifest)";
    }

    private static void requireClass(String name, StringBuilder missing) {
        try {
            // Passing false loads the class without running its static initializers, which could
            // need Android outside Robolectric.
            Class.forName(name, false, StartApp.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // Two missing names a.B then c.D give "a.B, c.D", so one failure lists them all.
            missing.append(missing.length() == 0 ? "" : ", ").append(name);
        }
    }

    /**
     * In paused looper mode, posted work runs only on an explicit idle, hence the idle after each
     * step; native graphics make draw produce real pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(application = TestVKApplication.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @LooperMode(LooperMode.Mode.PAUSED)
    public static class Window {
        @Test
        public void show() throws Exception {
            Intent intent;
            String activity = System.getProperty("activity");
            if (activity != null && !activity.isEmpty()) {
                intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), activity);
            } else {
                intent = RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            }
            String url = System.getProperty("url");
            if (url != null && !url.isEmpty()) {
                intent.setData(android.net.Uri.parse(url));
            }
            String name = intent.getComponent().getClassName();
            // targetActivity is non-null only for an activity-alias entry.
            String target = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0).targetActivity;
            if (target != null) { // a launcher alias: start the activity it stands for, as the system does
                name = target;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> first = Robolectric.buildActivity(cls, intent).setup();
            Activity shown = first.get();
            // Runs what setup posted, so any activity it starts is recorded before the check
            // below.
            shadowOf(Looper.getMainLooper()).idle();
            // Only the first recorded start is followed, one step deep.
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next != null && next.getComponent() != null) { // the activity handed on (sign-in, say): show that one
                System.out.println("started " + next.getComponent().getClassName());
                @SuppressWarnings("unchecked")
                Class<? extends Activity> nextCls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                shown = Robolectric.buildActivity(nextCls, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                String login = System.getProperty("login");
                if (login != null && !login.isEmpty() && shown instanceof AuthActivity) { // the sign-in given: sign in, go back
                    ((EditText) shown.findViewById(R.id.auth_login)).setText(login);
                    ((EditText) shown.findViewById(R.id.auth_password)).setText(System.getProperty("password", ""));
                    shown.findViewById(R.id.auth_sign_in).performClick();
                    // Waits up to 200 × 50 ms = 10 s; the sleep gives the network threads time,
                    // and idle runs the results they post to the main thread.
                    for (int i = 0; i < 200 && !shown.isFinishing(); i++) {
                        Thread.sleep(50);
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    print(shown.getWindow().getDecorView(), 0);
                    System.out.println("signed in: " + shown.isFinishing());
                    // Delivers the sign-in screen's result code and intent to the first activity's
                    // result handling; the pause and resume then let it react as it does on
                    // return.
                    shadowOf(first.get()).receiveResult(next, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
                    first.pause().resume();
                    shadowOf(Looper.getMainLooper()).idle();
                    shown = first.get();
                }
            }
            View root = shown.getWindow().getDecorView();
            System.out.println("activity " + shown.getClass().getName());
            print(root, 0);
            // Falls back to 480 × 800 when layout left the window at zero size, since a bitmap
            // needs positive dimensions.
            int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // -Dpng overrides the path; the parent directory is not created here.
            File png = new File(System.getProperty("png", "target/start.png"));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote " + png.getAbsolutePath());
        }

        private static void print(View view, int depth) {
            // A view that is not visible is skipped along with all its children; depth adds two
            // spaces of indent per level.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                line.append("  ");
            }
            line.append(view.getClass().getName());
            if (view.getId() != View.NO_ID) {
                try {
                    // Ids created in code have no resource entry, and the lookup throws; the raw
                    // id is then printed in hex.
                    line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
                } catch (RuntimeException e) {
                    line.append(" #").append(Integer.toHexString(view.getId()));
                }
            }
            // Empty text is left out, so only views showing words carry a quoted string.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                line.append(" \"").append(((TextView) view).getText()).append('"');
            }
            System.out.println(line);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), depth + 1);
                }
            }
        }
    }
}
