/*
 * Static access to podcast playback settings; the context is not read, so every call returns
 * STREAM.
 */
package com.teldeto.bharatanenenumoviesong;

import android.content.Context;

/**
 * Podcast playback preferences.
 */
public final class PodcastPreferences {

  private PodcastPreferences() {
  }

  /** The player type; STREAM is the only one. */
  public static PlayerType getPlayerType(final Context context) {
    return PlayerType.STREAM;
  }

}
