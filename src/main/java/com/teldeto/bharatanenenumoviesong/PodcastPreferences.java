package com.teldeto.bharatanenenumoviesong;

import android.content.Context;

/**
 * Podcast playback preferences.
 */
public final class PodcastPreferences {

  private PodcastPreferences() {
  }

  /** The stored player type, STREAM by default. */
  public static PlayerType getPlayerType(final Context context) {
    final String name =
      context.getSharedPreferences("com.teldeto.bharatanenenumoviesong.AudioActivity", Context.MODE_PRIVATE)
        .getString("PLAYER_TYPE", PlayerType.STREAM.name());
    return PlayerType.valueOf(name);
  }

}
