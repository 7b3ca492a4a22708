package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.JobRun.await;
import static sova.x.JobRun.grantStorage;
import static sova.x.JobRun.idle;
import static sova.x.JobRun.layout;
import static sova.x.JobRun.menu;
import static sova.x.JobRun.signIn;
import static sova.x.JobRun.tap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.vk.attachpicker.GraffitiActivity;
import com.vk.newsfeed.posting.attachments.PostingAttachActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.TestViews;
import sova.x.attachments.PendingGraffitiAttachment;
import sova.x.fragments.documents.DocumentsJobsTest;
import sova.x.ui.CircularProgressBar;

/**
 * Photos and pictures from the start: a tap in the Photos grid (Menu, Photos) opens the photo viewer at that photo, the
 * next one a swipe away; a picture of the device is cropped in the photo editor (the post editor's gallery); a GIF of
 * the device uploaded in Documents opens in the GIF viewer; a graffiti is drawn and handed back as a picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosJobsTest {

    @Test
    public void aTapInTheGridOpensThePhotoViewer() throws Exception {
        MainActivity main = signIn();
        menu(main, "Photos");
        RecyclerView grid = null;
        for (int i = 0; i < 60 && (grid == null || grid.getChildCount() < 2); i++) {
            idle(50);
            grid = TestViews.find(main.findViewById(R.id.fragment_wrapper), RecyclerView.class);
        }
        tap(grid.getChildAt(1));
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        ViewPager pager = TestViews.find(viewer.getWindow().getDecorView(), ViewPager.class);
        assertEquals(grid.getAdapter().getItemCount(), pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aPictureOfTheDeviceIsCroppedInThePhotoEditor() throws Exception {
        grantStorage();
        Robolectric.buildContentProvider(com.vk.stories.StoriesJobsTest.Pictures.class).create("media");
        Activity editor = FeedJobsTest.openEditorFromOwnProfile();
        editor.findViewById(R.id.posting_tab_photo_button).performClick();
        idle(300);
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        Activity gallery = Robolectric.buildActivity(PostingAttachActivity.class, started.intent).setup().get();
        RecyclerView grid = null;
        for (int i = 0; i < 60 && (grid == null || grid.getChildCount() < 3); i++) {
            idle(50);
            grid = TestViews.find(gallery.getWindow().getDecorView(), RecyclerView.class);
        }
        tap(grid.getChildAt(2));
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(viewer.findViewById(R.id.eb_edit_button));
        idle(1000);
        // the editor's window shows a few frames (Robolectric draws no dialog by itself)
        layout(viewer);
        // until the picture has loaded (the controls are enabled then) and the filters' first-show hint, a fake drag of
        // their pager that settles over drawn frames only, has ended: the editor takes no tap while its pager moves
        View cropButton = viewer.findViewById(R.id.eav_crop);
        for (int i = 0; i < 40 && (!cropButton.isEnabled() || ((ImageView) viewer.findViewById(R.id.iv_bg)).getDrawable() == null); i++) {
            viewer.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            idle(200);
        }
        for (int i = 0; i < 10; i++) {
            viewer.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            idle(200);
        }
        tap(cropButton);
        // the crop screen opens after the editor's animation
        for (int i = 0; i < 80 && viewer.findViewById(R.id.cv_crop) == null; i++) {
            idle(50);
        }
        View crop = viewer.findViewById(R.id.cv_crop);
        assertTrue(crop.isShown());
        tap(viewer.findViewById(R.id.iv_done));
        idle(1000);
        assertFalse(crop.isShown());
        assertTrue(viewer.findViewById(R.id.eav_crop).isShown());
    }

    @Test
    public void anUploadedGifOpensInTheGifViewer() throws Exception {
        grantStorage();
        Robolectric.buildContentProvider(DeviceGif.class).create("media");
        MainActivity main = DocumentsJobsTest.addGalleryPicture();
        // the viewer's load runs at once, before its subscribe() returns, as a quick io thread may run it
        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.trampoline());
        try {
            tap(await(main, "owl.gif", 5000));
            idle(500);
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        View gifViewer = windows.get(windows.size() - 1);
        assertTrue(gifViewer instanceof sova.gifs.GifRootLayout);
        assertEquals(View.GONE, gifViewer.findViewById(R.id.error_layout).getVisibility());
    }

    /** A GIF load that starts over (its retry) brings the viewer's arc down from where the failed one left it. */
    @Test
    public void theGifViewersArcComesDownWhenItsLoadStartsOver() throws Exception {
        grantStorage();
        Robolectric.buildContentProvider(DeviceGif.class).create("media");
        MainActivity main = DocumentsJobsTest.addGalleryPicture();
        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.trampoline());
        try {
            tap(await(main, "owl.gif", 5000));
            idle(500);
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        CircularProgressBar bar = windows.get(windows.size() - 1).findViewById(R.id.progress);
        bar.layout(0, 0, 200, 200);
        assertEquals(0.6 * 360, arcAfter(bar, 0.6), 1);
        arcAfter(bar, 0);
        assertEquals(0.2 * 360, arcAfter(bar, 0.2), 1);
    }

    /** The sweep of the bar's progress arc (the one from 12 o'clock) once 400 ms of frames have passed after the progress is set. */
    private static float arcAfter(CircularProgressBar bar, double progress) throws Exception {
        float[] sweep = {-1};
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                if (startAngle == -90f) {
                    sweep[0] = sweepAngle;
                }
            }
        };
        bar.setProgress(progress);
        for (int i = 0; i < 8; i++) {
            bar.draw(canvas);
            Thread.sleep(50);
        }
        bar.draw(canvas);
        return sweep[0];
    }

    @Test
    public void aGraffitiIsDrawnAndHandedBack() throws Exception {
        grantStorage();
        signIn();
        // nothing in the app starts the graffiti screen: it is opened with a title and no avatar, as its caller would
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GraffitiActivity.class).putExtra("graffiti_title", "Boris Holm");
        GraffitiActivity graffiti = Robolectric.buildActivity(GraffitiActivity.class, open).setup().visible().get();
        idle(300);
        assertNotNull(await(graffiti, "Boris Holm", 1000));
        // sending an empty drawing renders nothing
        graffiti.findViewById(R.id.iv_send).performClick();
        assertEquals(View.INVISIBLE, graffiti.findViewById(R.id.rl_result_container).getVisibility());
        View canvas = graffiti.findViewById(R.id.dv_drawing);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        for (int i = 1; i <= 10; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 40 + 16 * i, 60 + 24 * i, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 200, 300, 0));
        graffiti.findViewById(R.id.iv_send).performClick();
        idle(300);
        graffiti.findViewById(R.id.tv_send_button).performClick();
        idle(300);
        assertTrue(graffiti.isFinishing());
        PendingGraffitiAttachment drawn = shadowOf(graffiti).getResultIntent().getParcelableExtra("result_new_graffiti");
        byte[] png = Files.readAllBytes(new File(drawn.url).toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(drawn.width, picture.getWidth());
        assertTrue(picture.getWidth() > 100 && picture.getHeight() > 100);
    }

    /** The device's media store: one GIF (a 1x1 picture), a file in the app's folder. */
    public static class DeviceGif extends TestViews.MediaStore {
        static final byte[] GIF = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                0, 0, 0, 0x21, (byte) 0xf9, 4, 0, 0, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "media_type", "date_added", "bucket_id", "bucket_display_name", "duration", "_data"});
            File f = new File(getContext().getFilesDir(), "owl.gif");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(GIF);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            c.addRow(new Object[]{9, 1, 1765800000L, 10, "Camera", 0, f.getPath()});
            return c;
        }
    }
}
