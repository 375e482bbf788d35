/*
 * Holds one cached audio entry's state, download flag, local path and size as plain mutable
 * fields, and offers a fresh empty item and a field-by-field copy.
 */
package com.teldeto.bharatanenenumoviesong;

// One entry of the audio cache, keyed by its uri in AudioCacheMap.
public class CacheItem {

  public enum CacheState {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    READY,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED
  }

  public boolean downloaded;
  public CacheState state = CacheState.NONE;
  String path = "";
  int size;

  // A fresh item each call, since the fields are mutable.
  public static CacheItem empty() {
    return new CacheItem();
  }

  /**
   * Gives a snapshot whose later changes don't touch this item.
   */
  CacheItem copy() {
    final CacheItem item = new CacheItem();
    item.downloaded = downloaded;
    item.state = state;
    item.path = path;
    item.size = size;
    return item;
  }

}
