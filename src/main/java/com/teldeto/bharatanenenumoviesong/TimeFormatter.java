/*
 * Turns milliseconds into minute:second text, truncating partial seconds.
 */
package com.teldeto.bharatanenenumoviesong;

import java.util.Locale;

/**
 * Formats a play time for the time labels.
 */
public final class TimeFormatter {

  private TimeFormatter() {
  }

  /** m:ss for a time in ms; 0 (or less) gives "0:00". */
  public static String format(final int ms) {
    // Example: 125999 ms gives 125 s and "2:05"; minutes are not capped, so 3600000 ms gives
    // "60:00".
    final int seconds = Math.max(ms, 0) / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }

}
