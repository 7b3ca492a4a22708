/*
 * Fades a hint view in and out with runnables posted on the main thread, and records when it was
 * last shown. show and hide each cancel whatever is still pending first, so the latest call wins;
 * show waits 300 ms before fading in, while hide posts with no delay. The constructor starts the
 * view gone and fully transparent. A static helper also marks first-time events in preferences.
 */
package com.vk.attachpicker.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.vk.core.preference.Preference;

import java.util.concurrent.TimeUnit;

public final class HintFader
{
 /**
   * Хелпер-метод для тех случаев когда нужно сохранять в настройках обнаружение
   * первого показа.
   *
   * @param key Ключ настроек.
   * @return Признак первого показа.
   */
  public static boolean isFirstShow(String key)
  {
    // Returns true only while the stored flag under key is false, and sets it then, so each key
    // yields true on its first call and false afterwards.
    boolean result = Preference.getBoolean("picker_default", key);

    if (!result)
    {
      Preference.putBoolean("picker_default", key, true);
    }

    return !result;
  }

  private static final long minShowInterval;

  static
  {
    // The threshold isIntervalElapsed checks against: 2000 ms.
    minShowInterval = TimeUnit.SECONDS.toMillis(2);
  }

  private final Handler handler;
  private final Runnable showRunnable;
  private final Runnable hideRunnable;

  /**
   * Zero until the first fade-in, so isIntervalElapsed is true before any hint has appeared.
   */
  private long lastShownTime;

  private View view;

  public HintFader(View hintView)
  {
    handler = new Handler(Looper.getMainLooper());
    showRunnable = new Runnable()
    {
      @Override
      public final void run()
      {
        view.setVisibility(View.VISIBLE);

        view.animate().alpha(1f).setListener(null).start();
        lastShownTime = System.currentTimeMillis();
      }
    };
    hideRunnable = new Runnable()
    {
      @Override
      public final void run()
      {
        // GONE is set only when the fade-out ends; showRunnable clears the listener with
        // setListener(null) before fading in, so this listener does not stay attached to a later
        // fade-in.
        view.animate().alpha(0f).setListener(new AnimatorListenerAdapter()
        {
          @Override
          public final void onAnimationEnd(Animator animation)
          {
            view.setVisibility(View.GONE);
          }
        }).start();
      }
    };

    view = hintView;
    view.setVisibility(View.GONE);
    view.setAlpha(0f);
  }

  private void cancelPending()
  {
    handler.removeCallbacks(showRunnable);
    handler.removeCallbacks(hideRunnable);
  }

  public final boolean isIntervalElapsed()
  {
    return System.currentTimeMillis() - lastShownTime >= minShowInterval;
  }

  /**
   * A hide within 300 ms of show removes the pending fade-in, so the hint never appears.
   */
  public final void show()
  {
    cancelPending();
    handler.postDelayed(showRunnable, 300);
  }

  public final void hide()
  {
    cancelPending();
    handler.postDelayed(hideRunnable, 0);
  }
}
