/*
 * Reads track tags off the UI thread with MediaMetadataRetriever and passes the resulting
 * TrackInfo, or null on failure, to the listener on the UI thread.
 */
package com.teldeto.bharatanenenumoviesong;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year of a remote (http/https) or local file. params[0] is the URL or path.
 */
final class FileInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoLoader {

  private final TrackInfoListener listener;

  FileInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(String... params) {
    final String url = params[0];
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      if (url.startsWith("http://") || url.startsWith("https://")) {
        // Remote URLs go through the overload that takes request headers, here an empty map; plain
        // paths use the file overload.
        retriever.setDataSource(url, new HashMap<String, String>());
      } else {
        retriever.setDataSource(url);
      }
      return TrackInfo.from(retriever);
    } catch (RuntimeException e) {
      // setDataSource signals a bad source with a runtime exception, which becomes a null result
      // here.
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        // Nothing to do.
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo result) {
    listener.onTrackInfo(result);
  }
}
