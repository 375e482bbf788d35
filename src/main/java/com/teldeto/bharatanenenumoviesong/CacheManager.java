/*
 * Declares the audio cache store. Items are keyed by uri and their fields are set one at a time,
 * or status and size together. A StatusListener receives the file and its new state whenever a
 * status changes.
 */
package com.teldeto.bharatanenenumoviesong;

public interface CacheManager {

  interface StatusListener {
    void onStatusChanged(String file, CacheItem.CacheState newStatus);
  }

  String getCacheDirPath();

  void setListener(StatusListener listener);

  void setSize(String uri, int size);

  void setStatusAndSize(String uri, int size, CacheItem.CacheState newStatus);

  void setStatus(String uri, CacheItem.CacheState newStatus);

  void setPath(String uri, String path);

  void setDownloaded(String uri, boolean downloaded);

  CacheItem getItem(String uri);

  boolean contains(String uri);

  boolean isCached(String uri);

  CacheItem.CacheState getStatus(String uri);

  String getPath(String uri);

  String getLocalName(String uri);

  String makePath(String uri);

}
