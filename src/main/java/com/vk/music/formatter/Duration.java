/*
 * Named time spans stored as whole second counts, compared against raw second values.
 */
package com.vk.music.formatter;

import java.util.concurrent.TimeUnit;

public enum Duration {

  MINUTE(TimeUnit.MINUTES.toSeconds(1)),
  HOUR(TimeUnit.HOURS.toSeconds(1)),
  DAY(TimeUnit.DAYS.toSeconds(1)),
  /**
   * Week, month and year derive from DAY as 7, 30 and 365 days.
   */
  WEEK(DAY.getSeconds() * 7),
  MONTH(DAY.getSeconds() * 30),
  YEAR(DAY.getSeconds() * 365);

  private long seconds;

  Duration(final long seconds) { this.seconds = seconds; }

  public final long getSeconds() { return seconds; }
  public final boolean isGreaterThan(final long seconds) { return this.seconds > seconds; }
}
