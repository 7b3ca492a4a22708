package com.vk.friends.recommendations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;

/**
 * Finding friends from the start (search, then the friends search): the QR item shows the user's code of their profile
 * link, which a tap shares; the nearby item finds the people near the place the device reports, and one is added.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class SuggestionsJobsTest {

    /** Signs in and opens the friends search from the search screen; its controller (the system pauses it later). */
    static ActivityController<? extends Activity> friendsSearch(String login, String password) throws Exception {
        MainActivity main = JobRun.signIn(login, password);
        main.findViewById(R.id.menu_search).performClick();
        JobRun.idle(500);
        JobRun.tap(main.findViewById(R.id.iv_friends_search));
        return opened(main);
    }

    static ActivityController<? extends Activity> opened(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next).setup();
        JobRun.idle(500);
        return c;
    }

    /** The user allows the permission that the screen asked for, in the system's dialog. */
    static void allow(Activity a, String permission) throws Exception {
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
        Bitmap framed = Bitmap.createBitmap(shown.getWidth() + 40, shown.getHeight() + 40, Bitmap.Config.ARGB_8888);
        framed.eraseColor(0xffffffff);
        new Canvas(framed).drawBitmap(shown, 20, 20, null);
        int[] pixels = new int[framed.getWidth() * framed.getHeight()];
        framed.getPixels(pixels, 0, framed.getWidth(), 0, 0, framed.getWidth(), framed.getHeight());
        assertEquals("https://vk.com/id4", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(framed.getWidth(), framed.getHeight(), pixels)))).getText());
        code.performClick();
        Intent send = shadowOf(search).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://vk.com/id4", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void peopleNearbyAreFoundAndAdded() throws Exception {
        ActivityController<? extends Activity> search = friendsSearch("clara@example.org", "owl-dawn");
        JobRun.tap(JobRun.await(search.get(), "Find friends nearby", 3000));
        allow(search.get(), Manifest.permission.ACCESS_FINE_LOCATION);
        search.pause();
        Activity nearby = opened(search.get()).get();
        search.stop();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.9141);
        here.setLongitude(10.7525);
        here.setAccuracy(25);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        assertNotNull(JobRun.await(nearby, "Boris Holm", 3000));
        View row = JobRun.await(nearby, "Emil Strand", 1000);
        while (row.findViewById(R.id.positive) == null) {
            row = (View) row.getParent();
        }
        JobRun.tap(row.findViewById(R.id.positive));
        assertNotNull(JobRun.await(nearby, nearby.getString(R.string.friend_request_added), 3000));
    }
}
