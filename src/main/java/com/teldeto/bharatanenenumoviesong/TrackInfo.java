/*
 * Plain holder of artist, album and year strings, filled by from() from a retriever whose source
 * is already set.
 */
package com.teldeto.bharatanenenumoviesong;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year read from an audio file; null means nothing was read.
 */
final class TrackInfo {

  String artist;
  String album;
  String year;

  /** Reads the fields from a retriever whose data source is set. */
  static TrackInfo from(MediaMetadataRetriever retriever) {
    final TrackInfo info = new TrackInfo();
    // extractMetadata gives null for a key the file lacks, so any field may be null while the
    // others are set; the retriever is not released here and stays the caller's.
    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    return info;
  }
}
