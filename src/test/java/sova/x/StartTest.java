/*
 * Drives the app's first run under TestVKApplication's web API server. MainActivity, started from
 * the launcher intent, requests AuthActivity for a result. The typed credentials sign user 1 in,
 * and the returned result leads to NewsFragment with the session's name set. A chat intent for
 * peer 2 then opens ChatActivity. The steps must run in this order, since each uses the session or
 * activity the one before left behind.
 */
package sova.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import sova.app.fragments.messages.chat.ChatActivity;
import sova.app.fragments.messages.chat.ChatFragment;
import sova.x.auth.AuthSession;
import sova.x.fragments.NewsFragment;

/**
 * The start: the launcher opens the sign-in screen, a user of the stand-in's data signs in, PostLoginTasks stores her name,
 * the news screen shows; a chat then opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class StartTest {

    @Test
    public void signInFromTheLauncherShowsTheNews() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // setup() has already run create, start and resume, so the sign-in request is recorded on
        // the shadow; the same intent is needed later to deliver the result.
        ShadowActivity.IntentForResult signIn = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), signIn.intent.getComponent().getClassName());

        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, signIn.intent).setup().get();
        ((EditText) auth.findViewById(R.id.auth_login)).setText("anna@example.org");
        ((EditText) auth.findViewById(R.id.auth_password)).setText("owl-night");
        auth.findViewById(R.id.auth_sign_in).performClick();
        // Up to 200 rounds of 50 ms, about 10 s: sleeping lets work off the main thread go on, and
        // idling runs what it posted; the assertions below fail if time runs out.
        for (int i = 0; i < 200 && !auth.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AuthSession.getCurrent().isLoggedIn());
        assertEquals(1, AuthSession.getCurrent().getUserId());

        // Robolectric matches a result to its request by this intent, so it must be the one the
        // activity started for a result.
        shadowOf(main.get()).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        // Cycles the lifecycle as a return from the sign-in screen does.
        main.pause().resume();
        for (int i = 0; i < 200 && AuthSession.getCurrent().getName() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(main.get().getNavigator().getCurrentFragment() instanceof NewsFragment);
        assertEquals("Anna Lind", AuthSession.getCurrent().getName());

        // a chat opens in its own activity with its write bar (Robolectric hands a bound service no binder: the test gives it)
        TestViews.playerService(AudioMessagePlayerService.class);
        Intent chat = new ChatFragment.Builder().withPeerId(2).createIntent(main.get());
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        ChatActivity chatActivity = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        // A fixed 2 s of looper rounds (40 × 50 ms), with no condition to stop early.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(chatActivity.findViewById(R.id.write_bar));
        assertEquals(2, ChatFragment.currentPeerId);
    }
}
