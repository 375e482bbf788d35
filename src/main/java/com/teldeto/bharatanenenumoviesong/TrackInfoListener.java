package com.teldeto.bharatanenenumoviesong;

/**
 * Receives the result of an AssetInfoTask or FileInfoTask on the UI thread.
 */
interface TrackInfoListener {

  /** info is null when nothing could be read. */
  void onTrackInfo(TrackInfo info);
}
