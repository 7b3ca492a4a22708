/*
 * Covers web screens built on VkUiFragment. For each one it checks the address a builder puts in
 * the URL argument, then invokes the page's bridge methods by name as the page would. Outcomes are
 * read from the last JavaScript the web view evaluated or from the next started activity. setUp
 * sets the context holders and a session for user 5 with token tok5 and secret sec5. open starts
 * FragmentWrapperActivity from a launcher's intent and returns the hosted VkUiFragment, and call
 * invokes a bridge method reflectively, then idles the main looper.
 */
package com.vk.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.vk.auth.AuthSettings;
import com.vk.core.util.AppContextHolder;
import com.vk.navigation.FragmentLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import sova.x.ChangePasswordActivity;
import sova.x.FragmentWrapperActivity;
import sova.x.UserProfile;
import sova.x.fragments.friends.FriendsFragment;
import sova.x.VKApplication;
import sova.x.mods.SOVA;
import sova.x.auth.AuthSession;

/** The web screens of reports, password security and profile editing: their addresses and their page's calls. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VkUiScreensTest {

    @Before
    public void setUp() {
        AppContextHolder.appContext = RuntimeEnvironment.getApplication();
        VKApplication.appContext = RuntimeEnvironment.getApplication();
        SOVA.setInstance(RuntimeEnvironment.getApplication());
        // The secret sec5 is set so the report test can check that it never reaches the page.
        AuthSession.setSettings(new AuthSettings().setUserId(5).setAccessToken("tok5").setSecret("sec5"));
    }

    /**
     * Returns the first VkUiFragment among the activity's fragments, or null if there is none.
     * Callers cast the result without a null check, so a launcher whose screen holds no
     * VkUiFragment fails with a NullPointerException at the call site.
     */
    private static Fragment open(FragmentLauncher launcher) {
        Activity activity = Robolectric.buildActivity(FragmentWrapperActivity.class,
                launcher.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof VkUiFragment) return f;
        }
        return null;
    }

    private static void call(WebAppBridge bridge, String name) throws Exception {
        call(bridge, name, "{}");
    }

    /**
     * Each bridge method is looked up by name with a single String parameter, the JSON payload the
     * page would send. The main looper is idled afterwards so that replies posted to it are
     * evaluated before the caller reads the web view.
     */
    private static void call(WebAppBridge bridge, String name, String json) throws Exception {
        Method m = bridge.getClass().getMethod(name, String.class);
        m.setAccessible(true);
        m.invoke(bridge, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportPageGetsTheSessionTokenWhenItAsksForOne() throws Exception {
        String url = new ReportFragment.ReportFragmentBuilder().withType("post").withOwnerId(-5).withItemId(7)
                .createFragment().getArguments().getString(VkUiFragment.URL_ARG_KEY);
        // Removing every # lets Uri parse the part that followed it as ordinary path and query
        // instead of keeping it as an unparsed fragment.
        Uri uri = Uri.parse(url.replace("#", ""));
        assertEquals("/reports/", uri.getPath());
        assertEquals("post", uri.getQueryParameter("type"));
        assertEquals("-5", uri.getQueryParameter("owner_id"));
        assertEquals("7", uri.getQueryParameter("item_id"));

        // A new ReportFragment that is not attached to any activity; only its bridge is used. The
        // bridge is put on a web view set as an activity's content, so the JavaScript it evaluates
        // is recorded.
        WebAppBridge bridge = new ReportFragment().getWebAppBridge();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        bridge.setWebView(webView);
        call(bridge, "VKWebAppGetAuthToken");
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"type\":\"VKWebAppAccessTokenReceived\""));
        // the token only: the session's secret stays in the app
        assertTrue(js, js.contains("\"access_token\":\"tok5\"") && !js.contains("sec5"));
    }

    @Test
    public void securityPageOpensTheChangePasswordDialog() throws Exception {
        // The "weak" issue passed to the builder is expected to appear in the address as
        // security_issue=weak.
        NeedChangePasswordFragment.ChangePasswordBuilder builder = new NeedChangePasswordFragment.ChangePasswordBuilder("weak");
        assertTrue(builder.createFragment().getArguments().getString(VkUiFragment.URL_ARG_KEY).contains("security_issue=weak"));
        Fragment fragment = open(builder);
        // The change-password activity is started through the application context, so it is read
        // from the application's shadow and not the activity's.
        call(((VkUiFragment) fragment).getWebAppBridge(), "VKWebAppChangePassword");
        assertEquals(ChangePasswordActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedProfileClosesTheEditorWithSuccess() throws Exception {
        Fragment fragment = open(new VkUiProfileEditFragment.ProfileEditNavigator());
        // A successful save reported by the page is expected to finish the host activity with
        // RESULT_OK.
        call(((VkUiFragment) fragment).getWebAppBridge(), "VKWebAppProfileEditSuccess");
        assertTrue(fragment.getActivity().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fragment.getActivity()).getResultCode());
    }

    @Test
    public void miniAppWithNotificationsAllowedHearsSoWhenItAsks() throws Exception {
        // This test needs a server that answers apps.isNotificationsAllowed, so it makes its own
        // and stops it in finally, even if an assertion fails.
        sova.api.LocalApiServer api = new sova.api.LocalApiServer()
                .answer("/method/apps.isNotificationsAllowed", "{\"response\":{\"is_allowed\":true}}");
        try {
            sova.x.data.ApiApplication app = new sova.x.data.ApiApplication();
            app.id = 77;
            // Opening the connect screen for app 77 is expected to ask the server whether
            // notifications are allowed; awaitForms waits until that form arrives.
            VkUiFragment fragment = (VkUiFragment) open(new VkUiConnectFragment.VkUiConnectBuilder(app, "https://a.b/app"));
            api.awaitForms("/method/apps.isNotificationsAllowed", true);
            // Twenty rounds of a 50 ms sleep and a looper idle, about one second, give the answer
            // time to reach the fragment before the page asks.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Because the server said is_allowed true, the page's request is expected to be
            // answered with a result event.
            call(fragment.getWebAppBridge(), "VKWebAppAllowNotifications");
            String js = shadowOf(fragment.getWebAppBridge().getWebView()).getLastEvaluatedJavascript();
            assertTrue(js, js.contains("\"type\":\"VKWebAppAllowNotificationsResult\""));
        } finally {
            api.stop();
        }
    }

    @Test
    public void privacyPagePicksFriendsAndGetsTheirIds() throws Exception {
        PrivacyFragment fragment = (PrivacyFragment) open(new PrivacyFragment.PrivacyFragmentBuilder());
        WebView webView = fragment.getWebAppBridge().getWebView();
        Method m = fragment.getWebAppBridge().getClass().getMethod("VKWebAppFriendsSearch", String.class);
        // Invoked directly and not through call, so the looper is not idled; the picker is
        // expected to be started synchronously by the time of the next line.
        m.invoke(fragment.getWebAppBridge(), "{\"multi\":true,\"ids\":[5]}");
        Intent picker = shadowOf(fragment.getActivity()).getNextStartedActivityForResult().intent;
        Bundle args = picker.getBundleExtra("args");
        assertEquals(FriendsFragment.class, picker.getSerializableExtra("class"));
        assertTrue(args.getBoolean("pick") && args.getBoolean("multi"));
        // The id in the page's ids list is expected to arrive as the picker's first preselected
        // id.
        assertEquals(5, args.getIntArray("selected_ids")[0]);

        UserProfile ivo = new UserProfile();
        ivo.uid = 5;
        UserProfile eva = new UserProfile();
        eva.uid = 7;
        // 21 is passed as the request code of the friends pick. The result holds users 5 and 7,
        // and the page is expected to receive their ids in that order as [5,7].
        fragment.onActivityResult(21, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("result",
                new ArrayList<>(Arrays.asList(ivo, eva))));
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"type\":\"VKWebAppFriendsFound\"") && js.contains("\"ids\":[5,7]"));
    }

    @Test
    public void restorePageSearchesPeopleAndVerifiesThePhone() throws Exception {
        // The phone-state permission is granted before the screen opens, so the phone verification
        // steps below run with it already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        RestoreFragment fragment = (RestoreFragment) open(new RestoreFragment.RestoreFragmentBuilder("https://a.b/?hash=h1"));
        assertTrue(fragment.getArguments().getString(VkUiFragment.URL_ARG_KEY).contains("/restore?lang=en&hash=h1"));
        WebAppBridge bridge = fragment.getWebAppBridge();
        WebView webView = bridge.getWebView();

        // The token the page sends is expected to be forwarded unchanged to the people search
        // screen as its access_token argument.
        call(bridge, "VKWebAppUsersSearch", "{\"access_token\":\"t9\"}");
        Intent search = shadowOf(fragment.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(com.vk.search.fragment.RestoreSearchFragment.class, search.getSerializableExtra("class"));
        assertEquals("t9", search.getBundleExtra("args").getString("access_token"));
        UserProfile ivo = new UserProfile();
        ivo.uid = 5;
        // 20 is passed as the request code of the people search; the chosen user 5 is expected to
        // reach the page as a found-user event with id 5.
        fragment.onActivityResult(20, Activity.RESULT_OK, new Intent().putExtra("user_profile", (android.os.Parcelable) ivo));
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"type\":\"VKWebAppUserFound\"") && js.contains("\"id\":5"));

        // The request and the check are expected to end in a confirmed event whose validate_token
        // is the code entered, 1234, with SMS as its source.
        call(bridge, "VKWebAppLibverifyRequest", "{\"phone\":\"+4700000000\"}");
        call(bridge, "VKWebAppLibverifyCheck", "{\"code\":\"1234\"}");
        js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"type\":\"VKWebAppLibverifyOnConfirmed\"") && js.contains("\"validate_token\":\"1234\"")
                && js.contains("\"validate_source\":\"SMS\""));
    }
}
