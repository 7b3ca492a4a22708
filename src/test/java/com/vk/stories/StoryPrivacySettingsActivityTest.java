/*
 * Runs StoryPrivacySettingsActivity against a LocalApiServer that gives canned answers. The
 * activity loads account.getPrivacySettings and shows the setting named by its "settings_key"
 * extra in a StorySettingsFragment. When a rule is picked and Done is pressed, it posts
 * account.setPrivacy. The answers are registered before the activity is built, because loading
 * starts when the activity is set up.
 */
package com.vk.stories;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Map;

import sova.api.LocalApiServer;
import sova.x.R;
import sova.x.TestViews;
import sova.x.data.PrivacySetting;

/** The stories privacy screen opens the setting of its key from the loaded settings and saves the value picked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoryPrivacySettingsActivityTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        // TestViews.prepare returns the started local server, and tearDown stops it after each
        // test.
        api = TestViews.prepare();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void editsAndSavesTheStoriesSettingOfItsKey() throws Exception {
        // The answer has two settings. The "status_replies" setting in the profile section must be
        // skipped, so the screen has to pick its setting by the "stories" key.
        api.answer("/method/account.getPrivacySettings", "{\"response\":{\"sections\":[{\"name\":\"profile\",\"title\":\"Profile\"},"
                + "{\"name\":\"stories\",\"title\":\"Stories\"}],\"settings\":[{\"key\":\"status_replies\",\"section\":\"profile\",\"title\":\"S\","
                + "\"value\":{\"category\":\"all\"},\"supported_categories\":[\"all\"]},{\"key\":\"stories\",\"section\":\"stories\","
                + "\"title\":\"Who can see my stories\",\"value\":{\"category\":\"all\"},\"supported_categories\":[\"all\",\"friends\",\"only_me\"]}]}}");
        api.answer("/method/account.setPrivacy", "{\"response\":{\"category\":\"friends\"}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoryPrivacySettingsActivity.class).putExtra("settings_key", "stories");
        StoryPrivacySettingsActivity activity = Robolectric.buildActivity(StoryPrivacySettingsActivity.class, intent).setup().get();
        StoryPrivacySettingsActivity.StorySettingsFragment fragment = null;
        // The settings arrive asynchronously, so the test polls up to 100 times at 50 ms, about 5
        // s. Each round idles the main looper so that posted results reach the activity and the
        // fragment is attached.
        for (int i = 0; i < 100 && fragment == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            fragment = (StoryPrivacySettingsActivity.StorySettingsFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_wrapper);
        }
        PrivacySetting setting = fragment.getSetting();
        assertEquals("Who can see my stories", setting.title);
        assertEquals("all", setting.toApiValue());
        // The three entries come from supported_categories: all, friends and only_me.
        assertEquals(3, setting.supportedValues.size());
        // This picks "friends" and then presses Done, which posts the form that is checked below.
        fragment.onRuleSelected(new PrivacySetting.PrivacyRule("friends", "Friends only"));
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        // Waits for the first account.setPrivacy request and reads its form fields.
        Map<String, String> form = api.awaitForms("/method/account.setPrivacy", false).get(0);
        assertEquals("stories", form.get("key"));
        assertEquals("friends", form.get("value"));
    }
}
