/*
 * Drives WebAppBridge's sign-in handling for mini apps on a web view shown in a Robolectric
 * activity, with a session for user 5 holding token tok5 and secret sec5. The token listener's
 * success and error callbacks are each expected to reach the page as a VKWebAppEvent script. That
 * script is read from the web view's shadow after the main looper is idled. buildAuthUri turns the
 * page's JSON into an authorize address whose query carries the app, the session token and an MD5
 * signature.
 */
package com.vk.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.vk.auth.AuthSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.security.MessageDigest;

import sova.x.auth.AuthSession;

/** A mini app asks for a token: the signed sign-in address, and the token handed back to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebAppBridgeTest {
    private WebAppBridge bridge;
    private WebView webView;

    @Before
    public void setUp() {
        AuthSession.setSettings(new AuthSettings().setUserId(5).setAccessToken("tok5").setSecret("sec5"));
        bridge = new WebAppBridge();
        // The page's web view is on screen, so what the bridge posts to it runs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        activity.setContentView(webView);
        // Each test gets a new bridge and web view from this method, so the last evaluated script
        // never carries over from another test.
        bridge.setWebView(webView);
    }

    @Test
    public void receivedTokenReachesThePageAsAnEvent() {
        // What the bridge posts to the web view only runs when the main looper is idled, so the
        // idle must come before the script is read.
        bridge.getTokenListener().onToken("app-token");
        shadowOf(Looper.getMainLooper()).idle();

        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("VKWebAppEvent"));
        assertTrue(js, js.contains("\"type\":\"VKWebAppAccessTokenReceived\""));
        assertTrue(js, js.contains("\"access_token\":\"app-token\""));
    }

    @Test
    public void failedSignInReachesThePageAsAFailure() {
        // With every argument null, the page is still expected to get a failure event, with
        // unknown_error as its description.
        bridge.getTokenListener().onError(null, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"type\":\"VKWebAppAccessTokenFailed\""));
        assertTrue(js, js.contains("\"error_description\":\"unknown_error\""));
    }

    @Test
    public void authAddressCarriesTheAppAndTheSessionAndIsSigned() throws Exception {
        // The app id is given as the JSON string "77" and is expected back as client_id.
        Uri uri = bridge.buildAuthUri("{\"app_id\":\"77\",\"scope\":\"friends\"}");

        assertEquals("/authorize", uri.getPath());
        assertEquals("77", uri.getQueryParameter("client_id"));
        assertEquals("friends", uri.getQueryParameter("scope"));
        assertEquals("tok5", uri.getQueryParameter("access_token"));
        assertEquals("token", uri.getQueryParameter("response_type"));
        String redirect = uri.getQueryParameter("redirect_uri");
        // The signed string is the path and query in this exact parameter order, followed by the
        // secret with no separator. redirect_uri is the value as decoded by getQueryParameter, and
        // source_url prints as null because the JSON gave none.
        String base = "/authorize?client_id=77&scope=friends&redirect_uri=" + redirect
                + "&source_url=null&access_token=tok5&display=android&revoke=1&response_type=token&v=5.83" + "sec5";
        byte[] d = MessageDigest.getInstance("MD5").digest(base.getBytes("UTF-8"));
        // %032x pads the digest to 32 hex digits, because BigInteger drops leading zero bytes. For
        // example, a digest starting with byte 0x0a must print as 0a..., not a....
        assertEquals(String.format("%032x", new BigInteger(1, d)), uri.getQueryParameter("sig"));
    }
}
