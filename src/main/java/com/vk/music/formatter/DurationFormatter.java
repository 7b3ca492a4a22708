/*
 * Turns a second count into a clock-style string: HH:MM:SS from one hour up, MM:SS below, and an
 * empty string for negative input.
 */
package com.vk.music.formatter;

import android.support.annotation.NonNull;

import java.util.Locale;

public final class DurationFormatter {
  @NonNull
  public static CharSequence formatDuration(long durationSeconds) {
    int hours   = (int) (durationSeconds  / Duration.HOUR.getSeconds());
    String res = null;
    if (hours > 0) {
      // For example, 3725 s gives hours 1, minutes (3725 - 3600) / 60 = 2 and seconds 5, so the
      // result is "01:02:05".
      int minutes = (int) ((durationSeconds - (hours * Duration.HOUR.getSeconds())) / Duration.MINUTE.getSeconds());
      int seconds = (int) ((durationSeconds - (hours * Duration.HOUR.getSeconds())) - (minutes * Duration.MINUTE.getSeconds()));
      res = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    } else {
      int minutes = (int) (durationSeconds / Duration.MINUTE.getSeconds());
      int seconds = (int) (durationSeconds - (minutes * Duration.MINUTE.getSeconds()));
      // Anything under a minute, such as 45 s, gives "00:45".
      if (durationSeconds >= 0) {
        res = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
      }
    }
    // Negative input leaves res null, so an empty string is returned.
    return res == null ? "" : res;
  }
}
