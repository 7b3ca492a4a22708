/*
 * Pins an activity to the orientation it is currently shown in, and later releases it to
 * unspecified. lock reads the display rotation and the configuration orientation and maps the pair
 * to a fixed requested orientation; unlock clears the pin. A sentinel in savedOrientation makes
 * repeated lock calls no-ops until unlock, and setEnabled(false) makes both calls no-ops.
 * Exceptions from the window and activity calls are swallowed.
 */
package com.vk.attachpicker.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.WindowManager;

public final class OrientationLock
{

  /**
   * -10 means not locked; any other value means lock has run since the last unlock.
   */
  private int savedOrientation;
  private boolean enabled;

  public OrientationLock()
  {
    this.savedOrientation = -10;
    this.enabled = true;
  }

  public final void lock(Activity activity)
  {
    if (!this.enabled)
    {
      return;
    }

    // Only the first lock after construction or unlock acts, so a second lock does not re-read an
    // orientation that is already pinned.
    if (savedOrientation != -10)
    {
      return;
    }

    try
    {
      // Kept only as a marker that a lock is in force; unlock does not read it back.
      savedOrientation = activity.getRequestedOrientation();

      WindowManager wManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

      if ((wManager != null) && (wManager.getDefaultDisplay() != null))
      {
        int rot = wManager.getDefaultDisplay().getRotation();

        Configuration config = activity.getResources().getConfiguration();

        // Rotation 3 is Surface.ROTATION_270: a portrait config pins portrait, otherwise reverse
        // landscape, or plain landscape (0) below API 9.
        if (rot == 3)
        {
          if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
          {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          }
          else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
          {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
          }
          else
          {
            activity.setRequestedOrientation(0);
          }
        }
        else if (rot == 1)
        {
          // Rotation 1 is ROTATION_90: a portrait config pins reverse portrait on API 9 and above,
          // plain portrait below; otherwise landscape (0).
          if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
          {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
            else
            {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
          }
          else
          {
            activity.setRequestedOrientation(0);
          }
        }
        else if (rot == 0)
        {
          // Rotation 0 is the natural one: a landscape config pins landscape (0), anything else
          // portrait (1).
          if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
          {
            activity.setRequestedOrientation(0);
          }
          else
          {
            activity.setRequestedOrientation(1);
          }
        }
        else
        {
          // Any other rotation, that is ROTATION_180, pins the reverse of the current config
          // orientation, falling back to the plain one before API 9.
          if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
          {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
            else
            {
              activity.setRequestedOrientation(0);
            }
          }
          else
          {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
            else
            {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
          }
        }
      }
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Resets the sentinel before releasing, so the next lock re-reads the orientation; the activity
   * is left unspecified rather than at the value lock saved.
   */
  public final void unlock(Activity activity)
  {
    if (!this.enabled)
    {
      return;
    }

    try
    {
      savedOrientation = -10;

      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    catch (Exception ignored)
    {

    }
  }

  /**
   * Disabling does not undo a lock already in force, and unlock is skipped while disabled too.
   */
  public final void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

}
