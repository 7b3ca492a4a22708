/*
 * Runs friend-finding flows end to end from sign-in: the QR dialog, scanning a code with the
 * camera, finding people nearby, and the denied-location path. friendsSearch signs in, taps
 * through to the friends search and returns its controller. opened() turns the last started intent
 * into a live activity. allow() grants a permission and delivers the grant to the permission
 * fragment. Each flow relies on this order: open the screen, tap the item, answer the permission,
 * then act on the next dialog or activity.
 */
package com.vk.friends.recommendations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vk.media.camera.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.TestViews;

/**
 * Finding friends from the start (search, then the friends search): the QR item shows the user's code of their profile
 * link, which a tap shares, and a friend's code seen by the camera opens their profile; the nearby item finds the people near the place the device reports, and one is added;
 * with the location denied it offers the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class SuggestionsJobsTest {

    /** Signs in and opens the friends search from the search screen, a finger on its icon; its controller (the system pauses it later). */
    public static ActivityController<? extends Activity> friendsSearch(String login, String password) throws Exception {
        // Signs in, opens search, waits for it to settle, then touches the friends search icon,
        // which starts a new activity rather than a fragment.
        MainActivity main = JobRun.signIn(login, password);
        main.findViewById(R.id.menu_search).performClick();
        JobRun.idle(500);
        TestViews.touch(main.findViewById(R.id.iv_friends_search));
        return opened(main);
    }

    static ActivityController<? extends Activity> opened(Activity from) throws Exception {
        // Robolectric only records a started activity. Its class is loaded from the intent's
        // component name and built with that intent, so extras reach it.
        Intent next = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next).setup();
        JobRun.idle(500);
        return c;
    }

    /** The user allows the permission that the screen asked for, in the system's dialog. */
    static void allow(Activity a, String permission) throws Exception {
        // Both steps are needed. Granting in the shadow application makes later permission checks
        // pass. The call to onRequestPermissionsResult delivers the dialog's answer, with 0 being
        // PackageManager.PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        a.getFragmentManager().findFragmentByTag("PermissionFragmentTag")
                .onRequestPermissionsResult(0, new String[]{permission}, new int[]{0});
        JobRun.idle(300);
    }

    @Test
    public void theQrCodeShowsTheProfileLinkAndSharesIt() throws Exception {
        Activity search = friendsSearch("emil@example.org", "owl-noon").get();
        JobRun.tap(JobRun.await(search, "Scan a QR code", 3000));
        allow(search, Manifest.permission.CAMERA);
        DialogFragment dialog = (DialogFragment) search.getFragmentManager().findFragmentByTag("qrcode_dlg");
        ImageView code = dialog.getDialog().findViewById(R.id.my_barcode_view);
        Bitmap shown = ((BitmapDrawable) code.getDrawable()).getBitmap();
        // Draws the shown code onto a white canvas 20 px larger on each side, so the reader sees a
        // light margin around the code's edges.
        Bitmap framed = Bitmap.createBitmap(shown.getWidth() + 40, shown.getHeight() + 40, Bitmap.Config.ARGB_8888);
        framed.eraseColor(0xffffffff);
        new Canvas(framed).drawBitmap(shown, 20, 20, null);
        int[] pixels = new int[framed.getWidth() * framed.getHeight()];
        framed.getPixels(pixels, 0, framed.getWidth(), 0, 0, framed.getWidth(), framed.getHeight());
        // ARGB pixels go through a luminance source and HybridBinarizer to the QR reader; the
        // decoded text must be the user's own profile link.
        assertEquals("https://vk.com/id4", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(framed.getWidth(), framed.getHeight(), pixels)))).getText());
        code.performClick();
        // A tap on the code starts a chooser; the sharing intent it wraps is read from
        // EXTRA_INTENT and must carry the same link as its text.
        Intent send = shadowOf(search).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://vk.com/id4", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFriendsCodeInTheCameraOpensTheirProfile() throws Exception {
        Activity search = friendsSearch("anna@example.org", "owl-night").get();
        JobRun.tap(JobRun.await(search, "Scan a QR code", 3000));
        allow(search, Manifest.permission.CAMERA);
        DialogFragment dialog = (DialogFragment) search.getFragmentManager().findFragmentByTag("qrcode_dlg");
        // the device's preview surface is ready, and the camera sees Boris's code in the middle of its frame
        TextureView preview = (TextureView) ((ViewGroup) dialog.getView()).getChildAt(2);
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        // The camera is only reachable through CameraManager's private "camera" field, read from
        // the singleton after the preview surface became available.
        java.lang.reflect.Field opened = CameraManager.class.getDeclaredField("camera");
        opened.setAccessible(true);
        Camera camera = (Camera) opened.get(CameraManager.getInstance());
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("https://vk.com/id2", BarcodeFormat.QR_CODE, 320, 320);
        // The array is sized like an NV21 preview frame: a full luma plane of width × height
        // bytes, then half as much for chroma. Only the luma plane is filled, and the chroma bytes
        // stay zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Centres the 320 px code in the frame. For a 640 × 480 preview, left = 160 and top = 80.
        // Dark modules get luma 0 and everything else 255.
        int left = (size.width - 320) / 2, top = (size.height - 320) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean dark = x >= left && y >= top && x - left < 320 && y - top < 320 && code.get(x - left, y - top);
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // Waits up to 40 × 100 ms for the dialog to close, which happens once the frame has been
        // decoded.
        for (int i = 0; i < 40 && dialog.isAdded(); i++) {
            JobRun.idle(100);
        }
        preview.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface);
        // The scan should have started a profile activity that shows the scanned friend's name.
        assertNotNull(JobRun.await(opened(search).get(), "Boris Holm", 3000));
    }

    @Test
    public void peopleNearbyAreFoundAndAdded() throws Exception {
        ActivityController<? extends Activity> search = friendsSearch("clara@example.org", "owl-dawn");
        JobRun.tap(JobRun.await(search.get(), "Find friends nearby", 3000));
        allow(search.get(), Manifest.permission.ACCESS_FINE_LOCATION);
        // Pauses the search before the nearby screen is built and stops it afterwards, matching
        // the order in which the system moves between two activities.
        search.pause();
        Activity nearby = opened(search.get()).get();
        search.stop();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.9141);
        here.setLongitude(10.7525);
        here.setAccuracy(25);
        // Both timestamps are set to now so the simulated fix looks current to whoever reads it.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        assertNotNull(JobRun.await(nearby, "Boris Holm", 3000));
        View row = JobRun.await(nearby, "Emil Strand", 1000);
        // The name is found as a text view; the loop climbs its parents until the ancestor that
        // holds the row's positive button is reached.
        while (row.findViewById(R.id.positive) == null) {
            row = (View) row.getParent();
        }
        JobRun.tap(row.findViewById(R.id.positive));
        // Adding someone should show the friend_request_added string on the nearby screen.
        assertNotNull(JobRun.await(nearby, nearby.getString(R.string.friend_request_added), 3000));
    }

    @Test
    public void nearbyWithTheLocationDeniedOffersTheAppSettings() throws Exception {
        Activity search = friendsSearch("clara@example.org", "owl-dawn").get();
        JobRun.tap(JobRun.await(search, "Find friends nearby", 3000));
        // the user denies the location in the system's dialog, for good: easypermissions' settings dialog asks again
        search.getFragmentManager().findFragmentByTag("PermissionFragmentTag").onRequestPermissionsResult(0,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // The denied answer starts another activity, built here. The settings dialog is then taken
        // as the latest dialog shown.
        Activity settings = opened(search).get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(JobRun.find(dialog.getWindow().getDecorView(), search.getString(R.string.permissions_location)));
        // button1 is the dialog's positive button. Tapping it must start the app details settings
        // screen, read from the activity that showed the dialog.
        JobRun.tap(dialog.findViewById(android.R.id.button1));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }
}
