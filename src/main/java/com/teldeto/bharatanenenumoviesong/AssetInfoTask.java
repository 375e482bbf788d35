/*
 * Runs MediaMetadataRetriever over one asset's byte range off the main thread, then hands a
 * TrackInfo, or null on failure, to the listener in onPostExecute on the main thread.
 */
package com.teldeto.bharatanenenumoviesong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads artist, album and year of a bundled asset. The task closes the descriptor.
 */
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
    implements TrackInfoLoader {

  private final TrackInfoListener listener;

  AssetInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... params) {
    // Only the first descriptor is read, so execute must be given at least one.
    final AssetFileDescriptor afd = params[0];
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The start offset and length limit the retriever to this asset's bytes within the file that
      // holds it.
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return TrackInfo.from(retriever);
    } catch (RuntimeException e) {
      // A RuntimeException, such as setDataSource rejecting the data, becomes a null result, which
      // the listener must handle.
      return null;
    } finally {
      // This runs on success and on failure alike, so the retriever is always released and the
      // descriptor always closed.
      try {
        retriever.release();
      } catch (IOException e) {
        // Nothing to do.
      }
      try {
        afd.close();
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
