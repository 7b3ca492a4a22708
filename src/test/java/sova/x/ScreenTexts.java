package sova.x;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;
import com.vk.auth.AuthSettings;
import com.vk.core.util.AppContextHolder;

import org.robolectric.RuntimeEnvironment;

import sova.api.LocalApiServer;
import sova.x.auth.AuthSession;
import sova.x.mods.SOVA;

import static org.robolectric.Shadows.shadowOf;

/** For screen tests: the plain Application set up as the screens expect it (user 1 signed in), and the texts a screen shows. */
public final class ScreenTexts {

    /** Sets the app's contexts, the image loader, the signed-in user 1 and the API's environment (as the start does); answers come from the returned server. */
    public static LocalApiServer prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = app;
        VKApplication.appContext = app;
        SOVA.setInstance(app);
        SoLoader.setInTestMode();
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getPath();
        Fresco.initialize(app);
        LocalApiServer api = new LocalApiServer();
        AuthSession.setSettings(new AuthSettings().setUserId(1).setAccessToken("tok"));
        AppInitializer.init(app);
        return api;
    }

    /** Runs the main looper (laying the window out) until the activity shows every text, at most 5 s; says whether it does. */
    public static boolean await(Activity activity, String... texts) throws Exception {
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < 100; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            boolean all = true;
            for (String text : texts) all &= find(root, text) != null;
            if (all) return true;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return false;
    }

    /** The shown view with the text (a TextView) or a shown view inside it, or null. */
    public static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void dump(View v, String ind) { // DEBUG
        System.out.println(ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
