/*
 * IntentService that reads the cache file named by the FILENAME extra on its worker thread and
 * broadcasts the outcome to this package. A readable file gives a LOADED broadcast that carries
 * the parsed map. Any other read or format error gives an ERROR broadcast without a map. Every
 * broadcast echoes the file name.
 */
package com.teldeto.bharatanenenumoviesong;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Reads an AudioCacheMap written by AudioCacheSaver. A missing file gives an empty map.
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String name = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.FILENAME");
    AudioCacheMap map = new AudioCacheMap();
    String result = "com.teldeto.bharatanenenumoviesong.AudioCacheLoader.broadcast.LOADED";
    try {
      // openFileInput throws FileNotFoundException for an absent file. That exception is caught
      // before IOException, its superclass, so an absent file is not reported as an error.
      final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(name)));
      try {
        map = AudioCacheMap.readFrom(in);
      } finally {
        in.close();
      }
    } catch (final FileNotFoundException e) {
      // nothing saved yet
    } catch (final IOException e) {
      // This also covers an unknown file version or state name thrown by readFrom.
      result = "com.teldeto.bharatanenenumoviesong.AudioCacheLoader.broadcast.ERROR";
      map = null;
    }
    final Intent broadcast = new Intent(result);
    // setPackage limits delivery to receivers in this app.
    broadcast.setPackage(getPackageName());
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.teldeto.bharatanenenumoviesong.extra.FILENAME", name);
    if (map != null) {
      broadcast.putExtra("com.teldeto.bharatanenenumoviesong.extra.AUDIO_CACHE", map);
    }
    sendBroadcast(broadcast);
  }

}
