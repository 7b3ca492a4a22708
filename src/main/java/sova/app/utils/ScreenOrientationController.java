/*
 * Turns orientation sensor readings into requested screen orientations for one activity, held
 * through a weak reference. onOrientationChanged maps the reading to an ActivityInfo constant,
 * with a different table when isTablet is set, and applies it after 250 ms unless a lock is
 * active. lockOrientation applies a caller's orientation at once and blocks sensor changes until
 * the device reaches a different position. Both paths go through setOrientation, which acts only
 * when the target changes.
 */
package sova.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.OrientationEventListener;

import java.lang.ref.WeakReference;

import sova.x.ViewUtils;

public final class ScreenOrientationController extends OrientationEventListener
{
    private boolean orientationLocked;
    private boolean reversedLandscape;

    /**
     * -1 means nothing saved; lockOrientation stores the activity's requested orientation here,
     * and the unlocked sensor path resets it.
     */
    private int savedOrientation = -1;
    private int targetOrientation = -1;

    private final boolean isTablet;

    private WeakReference<Activity> activityRef = new WeakReference<Activity>(null);

    private final Runnable applyOrientationTask = new Runnable()
    {
        @Override
        public final void run()
        {
            Activity activity = activityRef.get();

            if (activity != null)
                activity.setRequestedOrientation(targetOrientation);
        }
    };

    public ScreenOrientationController(Activity activity)
    {
        super(activity);

        activityRef = new WeakReference<Activity>(activity);
        isTablet = ViewUtils.getScreenType((Context)activity) == 2;
    }

    @Override
    public final void onOrientationChanged(final int degrees)
    {
        if (degrees == ORIENTATION_UNKNOWN)
            return;

        int orientation = -1;
        // Rotate by 45 degrees so each quadrant maps to one screen side
        double normalizedDegrees = degrees - 45;

        double sin = Math.sin(Math.toRadians(normalizedDegrees));
        double cos = Math.cos(Math.toRadians(normalizedDegrees));

        // Phone trace: 0 gives -45, sin<0 and cos>0, bottom, PORTRAIT; 90 gives 45, right,
        // REVERSE_LANDSCAPE; 180 gives 135, top, ignored; 270 gives 225, left, LANDSCAPE. A
        // reading of 45 makes sin exactly 0, so no flag is set and orientation stays -1.
        boolean leftLandscape = (sin < 0.0) && (cos < 0.0);
        boolean topLandscape = (sin > 0.0) && (cos < 0.0);
        boolean rightLandscape = (sin > 0.0) && (cos > 0.0);
        boolean bottomLandscape = (sin < 0.0) && (cos > 0.0);

        if (isTablet)
        {
            if (bottomLandscape)
            {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                reversedLandscape = false;
            }
            else if (rightLandscape)
            {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                reversedLandscape = false;
            }
            else if (topLandscape)
            {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                reversedLandscape = true;
            }
            else if (leftLandscape)
            {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                reversedLandscape = true;
            }
        }
        else
        {
            if (bottomLandscape)
            {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                reversedLandscape = false;
            }
            else if (leftLandscape)
            {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                reversedLandscape = false;
            }
            else if (rightLandscape)
            {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                reversedLandscape = true;
            }
            else if (topLandscape)
            {
                // Upside down on a phone only clears reversedLandscape and leaves the current
                // request and any lock untouched.
                reversedLandscape = false;

                return;
            }
        }

        final Activity activity = activityRef.get();

        if (activity != null)
        {
            // A missing setting counts as enabled through the default of 1.
            boolean systemRotationEnabled = Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) != 0;

            // A lock from lockOrientation lasts until the sensor reports an orientation other than
            // the one saved then, and only clears while system auto-rotation is on.
            if (orientation != savedOrientation && systemRotationEnabled)
                orientationLocked = false;

            if (!orientationLocked)
            {
                savedOrientation = -1;

                // With auto-rotation off, the sensor result is discarded and the request is pinned
                // to whichever of landscape or portrait the current configuration reports.
                if (!systemRotationEnabled)
                {
                    Configuration config = activity.getResources().getConfiguration();
                    setOrientation(config.orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 250);

                    return;
                }

                setOrientation(orientation, 250);
            }
        }
    }

    public final void lockOrientation(int orientation)
    {
        final Activity activity = activityRef.get();

        if (activity != null)
        {
            savedOrientation = activity.getRequestedOrientation();
            orientationLocked = true;

            // When the last reading was a reversed side, a plain landscape request becomes
            // REVERSE_LANDSCAPE, keeping the side the sensor last reported.
            if (reversedLandscape && orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

            setOrientation(orientation, 0);
        }
    }

    private void setOrientation(int orientation, int delayMs)
    {
        // Identical targets do nothing, so steady readings do not restart the 250 ms timer; the
        // task reads targetOrientation when it runs, so any run applies the newest target.
        if (targetOrientation != orientation)
        {
            targetOrientation = orientation;

            ViewUtils.removeCallbacks(applyOrientationTask);

            if (delayMs == 0)
                applyOrientationTask.run();
            else
                ViewUtils.postDelayed(applyOrientationTask, delayMs);
        }
    }
}
