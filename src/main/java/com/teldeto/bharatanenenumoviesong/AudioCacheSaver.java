/*
 * IntentService that, on its worker thread, writes the map from the AUDIO_CACHE extra to the
 * private file named by the FILENAME extra. It then broadcasts SAVED or ERROR, with the name, to
 * this package. The bytes go first to the name plus ".tmp", which then replaces the target, so a
 * failed write leaves the previous file intact.
 */
package com.teldeto.bharatanenenumoviesong;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

// Writes an AudioCacheMap to the app's private files, atomically (temp file + rename).
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String name = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.FILENAME");
    final AudioCacheMap map = intent.getParcelableExtra("com.teldeto.bharatanenenumoviesong.extra.AUDIO_CACHE");
    // The result starts as ERROR and becomes SAVED only after the rename succeeds, so every
    // failure path reports an error.
    String result = "com.teldeto.bharatanenenumoviesong.AudioCacheSaver.broadcast.ERROR";
    // getFileStreamPath resolves in the directory that openFileOutput writes to, so the temp file
    // and the final file sit side by side.
    final File temp = getFileStreamPath(name + ".tmp");
    try {
      final DataOutputStream out =
        new DataOutputStream(new BufferedOutputStream(openFileOutput(temp.getName(), MODE_PRIVATE)));
      try {
        // Requires the AUDIO_CACHE extra; writeTo holds the map's lock while it serialises.
        map.writeTo(out);
      } finally {
        // Closed before the rename, so buffered bytes reach the temp file first.
        out.close();
      }
      if (!temp.renameTo(getFileStreamPath(name))) {
        throw new IOException("Unable to rename " + temp);
      }
      result = "com.teldeto.bharatanenenumoviesong.AudioCacheSaver.broadcast.SAVED";
    } catch (final IOException e) {
      // Removes a partial temp file; any earlier saved file is left as it was.
      temp.delete();
    }
    final Intent broadcast = new Intent(result);
    broadcast.setPackage(getPackageName());
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.teldeto.bharatanenenumoviesong.extra.FILENAME", name);
    sendBroadcast(broadcast);
  }

}
