/*
 * Plays a playlist in a Service. onStartCommand turns PLAY, PAUSE, STOP, NEXT and PREV intents
 * into moves on the current Playlist, and startCurrent loads the playlist's current item into a
 * fresh MediaPlayer that is prepared asynchronously. The state field decides what happens next:
 * onPrepared starts playback only while the state is still Preparing, so a pause during
 * preparation holds. Every state change is written to the playlist's shared playbackState and
 * broadcast to this package with the current item. Completion advances the playlist, remote errors
 * retry, and losing audio focus pauses playback.
 */
package com.teldeto.bharatanenenumoviesong;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current item of a playlist with MediaPlayer and broadcasts its state.
 */
public class AudioService extends Service implements
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
    AudioManager.OnAudioFocusChangeListener {

  public enum PlaybackState { Stopped, Preparing, Playing, Paused }

  private static final String P = "com.teldeto.bharatanenenumoviesong";
  private static final String ACTION_PLAY = P + ".audio.action.PLAY";
  private static final String ACTION_PAUSE = P + ".audio.action.PAUSE";
  private static final String ACTION_STOP = P + ".audio.action.STOP";
  private static final String ACTION_NEXT = P + ".audio.action.NEXT";
  private static final String ACTION_PREV = P + ".audio.action.PREV";
  /**
   * Remote errors are retried this many times before fail, so one track gets at most four prepare
   * attempts.
   */
  private static final int MAX_RETRIES = 3;

  // Stream retries for the current track; user actions reset it.
  public int retryCount;

  private MediaPlayer player;
  private volatile Playlist playlist;
  private volatile AudioItem currentItem;
  private volatile PlaybackState state = PlaybackState.Stopped;
  /**
   * Set only in onPrepared and cleared by releasePlayer; it guards every call that needs a
   * prepared player.
   */
  private volatile boolean prepared;
  /**
   * Set to true only when losing focus paused a playing track for a transient loss; the PAUSE
   * action and stop clear it, so regaining focus does not undo a user pause.
   */
  private boolean shouldResume;

  //
  // Service
  //

  @Override
  public IBinder onBind(final Intent intent) {
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // A null intent matches no action and does nothing.
    final String action = (intent != null) ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) {
      // A missing extra gives -1, which play treats as invalid and replaces with the playlist's
      // current index.
      play(intent.getIntExtra(P + ".extra.TRACK_INDEX", -1));
    }
    else if (ACTION_PAUSE.equals(action)) {
      shouldResume = false;
      pause();
    }
    else if (ACTION_STOP.equals(action)) {
      stop();
    }
    else if (ACTION_NEXT.equals(action)) {
      // Only a successful move restarts playback; when next returns false, nothing changes.
      if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
        startCurrent();
      }
    }
    else if (ACTION_PREV.equals(action)) {
      if (playlist != null && playlist.previous()) {
        startCurrent();
      }
    }
    // The system is not asked to recreate the service with a null intent after it is killed.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
    super.onDestroy();
  }

  //
  // Public calls
  //

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public String getPrevAction() {
    return ACTION_PREV;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(final Playlist newPlaylist) {
    // Only the outgoing list is marked Stopped; the new list's playbackState is not touched until
    // the next setState.
    if (playlist != null && playlist != newPlaylist) {
      // The old list no longer plays; its rows must not show a play state.
      playlist.playbackState = PlaybackState.Stopped;
    }
    playlist = newPlaylist;
  }

  /** False: a transient audio focus loss no longer resumes playback. */
  public void setShouldResume(final boolean shouldResume) {
    this.shouldResume = shouldResume;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public PlaybackState getState() {
    return state;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  /** Playing from the network rather than from an asset. */
  public boolean isStreaming() {
    return isPlaying() && isRemote();
  }

  public boolean isPrepared() {
    return prepared;
  }

  /** Position in ms, or -1. */
  public int getCurrentPosition() {
    // The prepared check keeps a released or still-preparing player from being queried.
    return prepared ? player.getCurrentPosition() : -1;
  }

  /** Duration in ms, or -1 when unknown (live streams). */
  public int getDuration() {
    final int duration = prepared ? player.getDuration() : -1;
    // A non-positive duration becomes -1: 0 gives -1, and 215000 stays 215000.
    return (duration > 0) ? duration : -1;
  }

  public void seekTo(final int ms) {
    if (prepared) {
      player.seekTo(ms);
      // Listeners get the requested position, not one read back from the player.
      final Intent intent = newBroadcast("POSITION_CHANGED");
      intent.putExtra(P + ".extra.SEEK_POSITION", ms);
      sendBroadcast(intent);
    }
  }

  /** Title (artist, album, year), or the url when there is no title; "" when nothing is loaded. */
  public String getNowPlayingText() {
    final AudioItem item = currentItem;
    if (item == null) {
      return "";
    }
    // Example: title "Song", artist "A", album "B" and year null give "Song (A, B)"; empty parts
    // are skipped.
    if (item.title == null || item.title.length() == 0) {
      return (item.url != null) ? item.url : "";
    }
    String details = "";
    for (final String part : new String[] { item.artist, item.album, item.year }) {
      if (part != null && part.length() > 0) {
        details += (details.length() > 0) ? ", " + part : part;
      }
    }
    return (details.length() > 0) ? item.title + " (" + details + ")" : item.title;
  }

  //
  // Playback
  //

  private void play(int index) {
    if (playlist == null) {
      return;
    }
    if (!playlist.isValidIndex(index)) {
      // An invalid index, including -1, falls back to the playlist's current one.
      index = playlist.getCurrentIndex();
    }
    final AudioItem item = playlist.getItem(index);
    // isSameAs is false while nothing is loaded, so the first PLAY always reaches startCurrent.
    if (item != null && item.isSameAs(currentItem)) {
      // The loaded track: resume it when paused, else leave it playing.
      playlist.setCurrentIndex(index);
      if (state == PlaybackState.Paused) {
        resume();
      }
    }
    else if (item != null) {
      playlist.setCurrentIndex(index);
      startCurrent();
    }
    else if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
      // No current index yet: the first track in play order.
      startCurrent();
    }
  }

  // Loads and plays the playlist's current item.
  private void startCurrent() {
    // releasePlayer clears prepared, so position and duration read -1 until the new player reports
    // in onPrepared.
    releasePlayer();
    currentItem = playlist.getCurrentItem();
    // Each new track starts with a fresh retry budget.
    retryCount = 0;
    final Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
    text.putExtra(P + ".extra.NOW_PLAYING_TEXT", getNowPlayingText());
    sendBroadcast(text);
    // Preparing is set before prepare, so onPrepared starts playback by itself.
    setState(PlaybackState.Preparing);
    prepare();
  }

  private void prepare() {
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (isRemote()) {
        // Remote items are opened by url. Assets are read from the folder named by
        // playlist.folder; for example, folder "songs" and url "a.mp3" open "songs/a.mp3".
        player.setDataSource(currentItem.url);
      }
      else {
        final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.url);
        try {
          player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        finally {
          // The player needs the descriptor only during setDataSource, so it is closed right
          // afterwards.
          fd.close();
        }
      }
      // Returns at once; onPrepared or onError follows later through the listeners set above.
      player.prepareAsync();
    }
    catch (IOException e) {
      // An IOException while opening the asset or setting the source fails the track without any
      // retry.
      fail();
    }
  }

  /**
   * In the Paused or Stopped state this does nothing.
   */
  private void pause() {
    if (state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
    }
    else if (state == PlaybackState.Preparing) {
      // Stays paused once prepared.
      setState(PlaybackState.Paused);
    }
  }

  private void resume() {
    if (prepared) {
      requestFocus();
      player.start();
      setState(PlaybackState.Playing);
    }
    else {
      // When the player is not yet prepared, Preparing lets onPrepared start the track once it is
      // ready.
      setState(PlaybackState.Preparing);
    }
  }

  private void stop() {
    releasePlayer();
    // With currentItem cleared, getNowPlayingText returns "" and isRemote returns false from here
    // on.
    currentItem = null;
    shouldResume = false;
    ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
    setState(PlaybackState.Stopped);
  }

  // Stops and reports the current track as unplayable.
  private void fail() {
    // Read before stop, because stop nulls currentItem and the text would then be empty.
    final String title = getNowPlayingText();
    stop();
    // Sent after Stopped, which clears the title, so the message stays shown.
    final Intent intent = newBroadcast("ERROR");
    intent.putExtra(P + ".extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
    sendBroadcast(intent);
  }

  private void releasePlayer() {
    // Cleared before release, so no reader sees prepared as true for a released player.
    prepared = false;
    if (player != null) {
      player.release();
      player = null;
    }
  }

  // The loaded track comes from the network rather than from an asset.
  private boolean isRemote() {
    return currentItem != null && !currentItem.isAsset();
  }

  private void requestFocus() {
    ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(
      this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
  }

  // Updates the shared playlist, then broadcasts the new state.
  private void setState(final PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      playlist.playbackState = newState;
    }
    final Intent intent = newBroadcast("STATE_CHANGED");
    intent.putExtra(P + ".extra.STATE", newState.name());
    // The player type is always the STREAM ordinal for this service.
    intent.putExtra(P + ".extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
    if (currentItem != null) {
      // Left out after stop, when no item is loaded.
      intent.putExtra(P + ".extra.CURRENT_ITEM", currentItem);
    }
    sendBroadcast(intent);
  }

  private Intent newBroadcast(final String name) {
    final Intent intent = new Intent(P + ".broadcast." + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.setPackage(getPackageName());
    return intent;
  }

  //
  // MediaPlayer and audio focus callbacks
  //

  @Override
  public void onPrepared(final MediaPlayer mp) {
    prepared = true;
    // If the user paused during preparation, the state is Paused. The player then stays prepared
    // but idle, and a later resume starts it directly.
    if (state == PlaybackState.Preparing) {
      resume();
    }
  }

  @Override
  public void onCompletion(final MediaPlayer mp) {
    // AUTOMATIC, unlike the MANUAL used for NEXT, tells the playlist that the track ended by
    // itself; a false result stops playback and clears the item.
    if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
      startCurrent();
    }
    else {
      stop();
    }
  }

  @Override
  public boolean onError(final MediaPlayer mp, final int what, final int extra) {
    // Assets fail at once. A remote track is prepared again for the same item without resetting
    // the count, so the fourth error in a row calls fail.
    if (isRemote() && retryCount < MAX_RETRIES) {
      ++retryCount;
      releasePlayer();
      // A paused track stays Paused across the retry, so onPrepared will not start it.
      if (state == PlaybackState.Playing) {
        setState(PlaybackState.Preparing);
      }
      prepare();
    }
    else {
      fail();
    }
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  @Override
  public void onAudioFocusChange(final int change) {
    // shouldResume is cleared on every gain, so only the first regain after a transient loss
    // resumes playback.
    if (change == AudioManager.AUDIOFOCUS_GAIN) {
      if (shouldResume && state == PlaybackState.Paused) {
        resume();
      }
      shouldResume = false;
    }
    else if (state == PlaybackState.Playing) {
      pause();
      // Only a transient loss resumes on regain.
      shouldResume = change != AudioManager.AUDIOFOCUS_LOSS;
    }
  }

}
