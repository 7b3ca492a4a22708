/*
 * Static helpers for the android.hardware.Camera API: capability checks on Camera.Parameters,
 * orientation math from the display rotation and CameraInfo, preview and picture size selection,
 * and the matrix that maps camera driver coordinates to view pixels for tap focus. Both
 * orientation helpers read the camera through getCameraInfo, which returns null on failure, and
 * they then fall back to 0. All three size getters funnel into chooseOptimalSize with different
 * targets. loadBitmapAsync decodes on the io scheduler and delivers the bitmap on the main thread.
 */
package com.vk.camera.focus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.vk.attachpicker.util.BitmapUtils;
import com.vk.core.util.Profiler;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

public class CameraUtils {
    private static final String LOG_TAG = "b";

    /**
     * Area APIs exist only from API 14, so hasMeteringAreas and hasAutoFocusArea check these flags
     * before calling methods that older platforms lack.
     */
    public static final boolean focusAreaSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    public static final boolean meteringAreaSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    /**
     * A null list counts as not containing the string, so callers need no null check.
     */
    public static boolean listContains(final String str, final List<String> list) {
        return (list != null) && (list.indexOf(str) >= 0);
    }

    public static boolean isAutoExposureLockSupported(final Camera.Parameters params) {
        // Reads the raw parameter key; a missing key yields null, which compares as false.
        return "true".equals(params.get("auto-exposure-lock-supported"));
    }

    public static boolean isAutoWhiteBalanceLockSupported(final Camera.Parameters params) {
        return "true".equals(params.get("auto-whitebalance-lock-supported"));
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasMeteringAreas(final Camera.Parameters params) {
        return meteringAreaSupported ? (params.getMaxNumMeteringAreas() > 0) : false;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasAutoFocusArea(final Camera.Parameters parameters) {
        // Requires both at least one focus area and FOCUS_MODE_AUTO, because tap focus runs
        // area-based autofocus.
        return focusAreaSupported ? (parameters.getMaxNumFocusAreas() > 0) && listContains(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getSupportedFocusModes()) : false;
    }

    public static void setKeepScreenOn(final Activity activity, final boolean keepScreenOn) {
        // Any exception while changing the window flag, including a null activity, is swallowed,
        // so the call never throws.
        try {
            if (keepScreenOn) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (final Exception ex) {
        }
    }

    /**
     * The decode runs on the io scheduler and the single bitmap, or the error from the retry, is
     * delivered on the main thread.
     */
    public static Observable<Bitmap> loadBitmapAsync(final byte[] data, final boolean mirror, final int maxSize) {
        return Observable.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                Bitmap bitmap;
                try {
                    bitmap = BitmapUtils.decodeBitmap(data, mirror, maxSize);
                } catch (final Throwable ex) {
                    // free memory and retry once; a second failure is propagated
                    Profiler.INSTANCE.releaseMemory();
                    bitmap = BitmapUtils.decodeBitmap(data, mirror, maxSize);
                }
                return bitmap;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Converts a Surface rotation constant to degrees; an unknown value maps to 0.
     */
    public static int getDisplayRotation(final Activity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                return 0;

            case Surface.ROTATION_90:
                return 90;

            case Surface.ROTATION_180:
                return 180;

            case Surface.ROTATION_270:
                return 270;

            default:
                return 0;
        }
    }

    /**
     * Front camera example: orientation 270, degrees 90 gives (270+90)%360=0, then (360-0)%360=0.
     * Back camera: orientation 90, degrees 0 gives (90-0+360)%360=90. The +360 keeps the result
     * non-negative.
     */
    public static int getDisplayOrientation(final int degrees, final int cameraId) {
        final Camera.CameraInfo info = getCameraInfo(cameraId);
        if (info == null) {
            return 0;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    public static int getPictureOrientation(final int degrees, final int cameraId) {
        final Camera.CameraInfo info = getCameraInfo(cameraId);
        if (info == null) {
            return 0;
        }

        // Rounds degrees to the nearest multiple of 90: 44 gives 89/90*90=0, 46 gives 90, 350
        // gives 360, which the later %360 folds back.
        final int rotation = (degrees + 45) / 90 * 90;
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front sensor turns the opposite way, so rotation is subtracted. Example:
            // orientation 270, rotation 90 gives (270-90+360)%360=180.
            result = (info.orientation - rotation + 360) % 360;
        } else {
            result = (info.orientation + rotation) % 360;
        }
        return result;
    }

    public static Camera.Size getOptimalPictureSize(final Camera.Parameters parameters, final int targetWidth, final int targetHeight) {
        return chooseOptimalSize(parameters.getSupportedPictureSizes(), targetWidth, targetHeight, false);
    }

    public static Camera.Size getOptimalPreviewSize(final Camera.Parameters parameters) {
        // Targets 4:3 with checkSize on; a preview size of exactly 4x3 will not exist, so this
        // picks the widest 4:3 size at most 1920 wide.
        return chooseOptimalSize(parameters.getSupportedPreviewSizes(), 4, 3, true);
    }

    public static Camera.Size getOptimalPreviewSizeFor(final Camera.Parameters parameters, final int targetWidth, final int targetHeight) {
        return chooseOptimalSize(parameters.getSupportedPreviewSizes(), targetWidth, targetHeight, true);
    }

    /**
     * Reduces the target to lowest terms, then scans for the widest size whose ratio matches,
     * capped at 1920. With checkSize, an exact width and height match wins at once. If nothing
     * matches, the last list entry is returned. A null or empty list gives null.
     */
    private static Camera.Size chooseOptimalSize(final List<Camera.Size> list, final int width, final int height, final boolean checkSize) {
        if (list != null && !list.isEmpty()) {
            final int count = list.size();

            // greatest common divisor of the target dimensions
            int gcd = width;
            int r = height;
            // Euclid's algorithm: 1920 and 1080 give gcd 120, so the ratio is 16:9.
            while (r != 0) {
                final int tmp = gcd % r;
                gcd = r;
                r = tmp;
            }
            final int ratioWidth = width / gcd;
            final int ratioHeight = height / gcd;

            Camera.Size optimalSize = null;
            for (int i = 0; i < count; ++i) {
                final Camera.Size size = list.get(i);

                if (checkSize) {
                    if (size.width == width && size.height == height) {
                        optimalSize = size;
                        break;
                    }
                }

                // Integer division makes this approximate: 1280x720 against 16:9 gives 80 == 80, a
                // match. 1280x960 gives 80 vs 106, no match.
                final boolean ratioMatch = size.width / ratioWidth == size.height / ratioHeight;
                // The first matching size is taken if its width is within 1920. Later ones must
                // also be wider and have a height within 1920.
                final boolean greater = (optimalSize == null || (size.width > optimalSize.width && size.height <= 1920));
                if (ratioMatch && greater && size.width <= 1920) optimalSize = size;
            }
            if (optimalSize == null) optimalSize = list.get(list.size() - 1);

            return optimalSize;
        } else {
            return null;
        }
    }

    public static void rectFToRect(final RectF rectF, final Rect rect) {
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    /**
     * Builds the view-from-driver matrix. It mirrors, then rotates by the display rotation, then
     * scales the 2000-unit driver range to the view size, then moves the origin to the view
     * centre. Example with a 1000x2000 view and no rotation: driver (0,0) maps to (500,1000) and
     * (1000,1000) to (1000,2000).
     */
    public static void prepareTapFocusMatrix(final Matrix matrix, final boolean mirror, final int display_rotation, final int view_w, final int view_h) {
        // Need mirror for front camera.
        matrix.setScale(mirror ? -1 : 1, 1);

        // Camera driver coordinates range from (-1000, -1000) to (1000, 1000). UI coordinates range from (0, 0) to (width, height).
        final boolean honorClItsDontSupportNormalPhone = "LGE".equalsIgnoreCase(Build.MANUFACTURER) && "bullhead".equalsIgnoreCase(Build.DEVICE);
        // For the one manufacturer and device pair checked above, non-mirrored coordinates are
        // flipped on both axes.
        if (honorClItsDontSupportNormalPhone && !mirror) matrix.postScale(-1, -1);

        // Each post step applies after the previous ones. Rotation and scaling therefore happen
        // around the driver origin, and the translate must come last.
        matrix.postRotate(display_rotation);
        matrix.postScale(view_w / 2000.f, view_h / 2000.f);
        matrix.postTranslate(view_w / 2.f, view_h / 2.f);
    }

    /**
     * Any throwable, such as from an invalid id, is logged and turned into null, so callers return
     * 0.
     */
    private static Camera.CameraInfo getCameraInfo(final int cameraId) {
        try {
            final Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            return info;
        } catch (final Throwable ex) {
            Log.e(LOG_TAG, "can't get camera info " + ex);
            return null;
        }
    }

    private CameraUtils() {
    }
}
