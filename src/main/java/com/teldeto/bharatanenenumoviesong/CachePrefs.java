/*
 * Fixed switches for the audio cache, read as methods: caching is on, the WiFi-only policy holds,
 * and bulk loading is off.
 */
package com.teldeto.bharatanenenumoviesong;

// App constants for the audio cache; nothing sets them.
public final class CachePrefs {

  public static boolean isCachingEnabled() {
    return true;
  }

  // Keep downloaded files (only flags whose file is gone are cleared).
  public static boolean cacheOnWiFiOnly() {
    return true;
  }

  // Start QUEUED downloads from the sync task.
  public static boolean loadAllOnWiFi() {
    return false;
  }

}
