/*
 * Runs a playlist screen that shows tracks in a RecyclerView and drives a bound AudioService.
 * Play, pause, skip, seek and mode changes are sent to the service as action intents. State comes
 * back mostly as broadcasts: AudioServiceReceiver updates the title, seek bar and play/pause
 * buttons, and PlaylistManagerReceiver swaps in playlists that Audio303871_PlaylistManager loaded
 * or expanded in the background. This screen's playlist and the service's playlist are kept in
 * step through matches checks, chiefly isPlaylistActive, and shuffle and repeat choices live in
 * shared preferences so both copies agree after a restart. onStart binds the service and registers
 * the receivers, and onStop must undo both. Context-menu actions set ringtones after
 * write-settings and storage permission checks, share track text, show track info dialogs or drive
 * the audio cache service.
 */
package com.teldeto.bharatanenenumoviesong;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and both PlaylistAdapter callbacks, so row taps and
 * long-press menus built by the adapter come back to this activity.
 */
public class Audio303871 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {

  //
  // Inner classes.
  //

  final class CacheRefreshTask extends AsyncTask {

    //
    // Instance Variables.
    //

    Audio303871 activity;

    //
    // Parent Class Methods.
    //

    @Override
    protected final Object doInBackground(final Object[] params) {
      // Walks the whole playlist on a background thread and brings each track's cache entry in
      // line with the current preferences and the player. result becomes true whenever any entry
      // changed, which tells onPostExecute to redraw the list. The activity field must be set
      // before execute, because it is dereferenced without a null check.
      boolean result;
      // With no playlist or no cache service there is nothing to reconcile, and the task reports
      // false.
      if (activity.playlist != null && activity.cacheService != null) {
        final boolean cacheOnWiFiOnly = CachePrefs.cacheOnWiFiOnly();
        final boolean loadAllOnWiFi = CachePrefs.loadAllOnWiFi();
        // With a playback service, entries are also compared against what is playing. Without one,
        // only the downloaded flag is revisited.
        if (activity.audioService != null) {
          // isCurrentPlaylist decides whether the service's current item can be compared with this
          // playlist's rows. For any other playlist, AudioItem.empty() is compared instead of the
          // service's item.
          final boolean isCurrentPlaylist =
            activity.playlist.matches(activity.audioService.getPlaylist());
          final AudioItem currentItem =
            (isCurrentPlaylist)
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();
          final int itemCount = activity.playlist.size();
          result = false;
          // isCancelled is checked on every pass, so cancel(true) from onStop ends the walk early.
          // result keeps whatever value it had reached when the loop stopped.
          for (int i = 0; i < itemCount && !isCancelled(); ++i) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String url = item.url;
              final boolean isPlaying = item.isSameAs(currentItem);
              if (activity.cacheService.contains(url)) {
                final CacheItem cacheItem = activity.cacheService.getItem(url);
                // A downloaded entry is cleared when WiFi-only caching is off, or when no file
                // exists at cacheService.getPath(url). For example, cacheOnWiFiOnly true with the
                // file present keeps it, while cacheOnWiFiOnly false clears it even when the file
                // is present.
                if (cacheItem.downloaded && (!cacheOnWiFiOnly || !Audio303871.isCachedFile(activity, url))) {
                  // This file should no longer be cached.  Delete it.
                  activity.cacheService.setDownloaded(url, false);
                  result = true;
                }
                final CacheItem.CacheState state = cacheItem.state;
                // With loadAllOnWiFi set, a QUEUED entry starts downloading, but only if the track
                // is downloadable and not a live stream. The arguments are the same as the context
                // menu's group 12, whose intent fallback sends AUTOPLAY false.
                if (loadAllOnWiFi && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    activity.cacheService.startDownload(
                      item.url,
                      false,
                      false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                    (!isCurrentPlaylist || !isPlaying)) {
                  // This track is no longer being played.  Stop it.
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }
              // The row the service is on takes its status from the live player: STREAMING or
              // PLAYING while playing, PAUSED while paused. A stopped player leaves the status as
              // it was.
              if (isCurrentPlaylist && isPlaying) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(
                        url,
                        CacheItem.CacheState.STREAMING);
                    result = true;
                  }
                  else {
                    activity.cacheService.setStatus(
                        url,
                        CacheItem.CacheState.PLAYING);
                    result = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(
                      url,
                      CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        }
        else {
          // Without a playback service, only the downloaded flag is reconciled, using the same
          // WiFi-only and file-exists rule as above.
          final int itemCount = activity.playlist.size();
          result = false;
          for (int i = 0; i < itemCount && !isCancelled(); ++i) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String url = item.url;
              if (activity.cacheService.contains(url) &&
                  activity.cacheService.getItem(url).downloaded &&
                  (!cacheOnWiFiOnly || !Audio303871.isCachedFile(activity, url))) {
                // This file should no longer be cached.  Delete it.
                activity.cacheService.setDownloaded(url, false);
                result = true;
              }
            }
          }
        }
      }
      else {
        result = false;
      }
      // The result is boxed because the raw AsyncTask signature hands an Object to onPostExecute.
      return new Boolean(result);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
      final Boolean resultBoolean = ((Boolean)result);
      // Nothing is redrawn after cancellation, and only a true result calls notifyDataSetChanged,
      // since otherwise no row changed.
      if (!isCancelled() && resultBoolean) {
        if (activity.recyclerView != null) {
          final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }

  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      // Every broadcast is ignored unless this screen's playlist matches the service's playlist,
      // so playback started from another list leaves this UI alone.
      if (isPlaylistActive()) {
        final RecyclerView.Adapter adapter;
        if ("com.teldeto.bharatanenenumoviesong.broadcast.STATE_CHANGED".equals(action)) {
          final String state = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.STATE");
          intent.getIntExtra(
            "com.teldeto.bharatanenenumoviesong.extra.PLAYER_TYPE",
            0);
          // PlaybackState.valueOf throws on a null or unknown STATE extra, so the service must
          // always send one of the enum's constant names.
          final AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(state);
          switch (pbState) {
            // Playing starts the one-second progress polling through updateSeekBar. It also stops
            // the pause blinker and makes the time label visible, because the blinker may have
            // left it hidden.
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true /*isPlaying*/);
              if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            // Paused starts the blinker so the current time flashes until playback resumes or
            // stops.
            case Paused:
              updatePlayPauseButtons(false /*isPlaying*/);
              if (blinker != null) {
                blinker.start();
              }
              break;
            // Stopped rewinds the display to the start. The seek bar is looked up again because
            // onStop clears the cached reference. The title is blanked only when it does not
            // already read as the no-track text.
            case Stopped:
              // Reset the seekbar.
              if (seekBar == null) {
                seekBar =
                  (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              updatePlayPauseButtons(false /*isPlaying*/);
              if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (statusText != null &&
                  !statusText.equals(getString(
                  R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            // Preparing shows the incoming track's text at once and shows the pause button while
            // the track loads. The seek bar and time are also reset to zero.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true /*isPlaying*/);
              if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // Reset the seekbar.
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
          }
          // Every state change redraws the list, so the per-row status indicators follow the
          // player.
          adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.teldeto.bharatanenenumoviesong.broadcast.POSITION_CHANGED".equals(action)) {
          // Position updates are dropped until updateSeekBar has found the seek bar. The position
          // uses the same units as getDuration, which updateSeekBar set as the bar's maximum.
          if (seekBar != null) {
            final int seekPosition =
              intent.getIntExtra(
                "com.teldeto.bharatanenenumoviesong.extra.SEEK_POSITION",
                0);
            seekBar.setProgress(seekPosition);
            final String time = TimeFormatter.format(seekPosition);
            setCurrentTime(time);
          }
        }
        else if ("com.teldeto.bharatanenenumoviesong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String title =
            intent.getStringExtra(
              "com.teldeto.bharatanenenumoviesong.extra.NOW_PLAYING_TEXT");
          // An empty title falls back to the no-track string. A non-empty title that arrives while
          // the service is stopped becomes an empty string, unless the label already shows the
          // no-track text.
          if (title == null || title.length() == 0) {
            title = getString(R.string.no_track);
          }
          else {
            if (audioService != null &&
                audioService.getState() == AudioService.PlaybackState.Stopped &&
                statusText != null &&
                !statusText.equals(getString( R.string.no_track))) {
              title = "";
            }
          }
          setTrackTitle(title);
        }
        else if ("com.teldeto.bharatanenenumoviesong.broadcast.TRACK_CHANGED".equals(action)) {
          // Ignore this message type.
        }
        else if ("com.teldeto.bharatanenenumoviesong.broadcast.ERROR".equals(action)) {
          // An error is shown only when the message extra is present, and it stays until the next
          // title update replaces it.
          final String errorMsg =
            intent.getStringExtra(
              "com.teldeto.bharatanenenumoviesong.extra.ERROR_MESSAGE");
          if (errorMsg != null) {
            setTrackTitle(errorMsg);
          }
        }
      }
    }

  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.teldeto.bharatanenenumoviesong.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.teldeto.bharatanenenumoviesong.SetRingtoneService.ERROR".equals(action)) {
      }
    }

  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      // PLAYLIST_LOADED replaces this screen's playlist with the manager's current one. The repeat
      // and shuffle modes are read from preferences first and reapplied, so the loaded copy cannot
      // override the user's saved choices.
      if ("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // updateService is decided against the old playlist, before it is replaced. The service
        // receives the new list only if it had none or was already playing this one, so a playlist
        // from another screen is not taken over.
        boolean updateService = true;
        if (audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
          updateService = false;
        }
        final Playlist.RepeatMode savedRepeatMode =
          getRepeatMode();
        final Playlist.ShuffleMode savedShuffleMode =
          getShuffleMode();
        final Playlist newPlaylist =
          Audio303871_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          // syncServicePlaylist carries the service's current track index over to the new list
          // when the service's copy matches it. If the service holds an unrelated playlist, it
          // leaves the service alone.
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The loaded playlist is written back through the manager, so the saved file carries the
          // restored modes.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updateSeekBar();
          // The blinker is restarted when the service is paused on this playlist, because the swap
          // may follow a restart while paused.
          if (audioService != null && isPlaylistActive() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      }
      else if ("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // PLAYLIST_NOT_LOADED means no usable saved copy was found, so the playlist is rebuilt by
        // expansion in the background.
        expandPlaylist();
      }
      else if ("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // PLAYLIST_EXPANDED swaps the list the same way as LOADED, but it does not save here,
        // because expandPlaylist already asks the manager to save after expanding. It then ends
        // the refresh spinner that expandPlaylist started.
        boolean updateService = true;
        if (audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
          updateService = false;
        }
        final Playlist.RepeatMode savedRepeatMode =
          getRepeatMode();
        final Playlist.ShuffleMode savedShuffleMode =
          getShuffleMode();
        final Playlist newPlaylist =
          Audio303871_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        stopRefreshSpinner();
      }
      else if ("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusString =
          intent.getStringExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // PlaylistStatus.valueOf throws on an unknown name. Only ERROR_EXPANDING stops the
          // spinner; other error statuses leave it running.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }

  }

  //
  // Instance Variables.
  //

  private static boolean defaultEnabled = true;
  /**
   * Shared by all instances of this activity and used only by isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentCheck = new AndromoActivity.ParentChecker();
  // Cache Service Variables
  private AudioCacheService cacheService;
  /**
   * Set and cleared by cacheConnection's callbacks.
   */
  private boolean cacheBound = false;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheRefreshTask cacheTask;
  private CacheManager cacheManager;
  // Playback Service Variables
  private AudioService audioService;
  /**
   * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
   * bindRequested marks a bind in flight, so onStart and playTrack do not bind twice and onStop
   * still unbinds before the connection arrives.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Tint colours for the control bar. applyToolbarColors recomputes both, and inactiveColor tints
   * the shuffle and repeat indicators while their mode is off.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  // Playlist Variables
  private Playlist playlist;
  /**
   * True while a configuration change is retaining state; onPause clears it.
   */
  private boolean retainingConfig;
  // Track Info Variables
  AudioItem pendingTrack;
  /**
   * The running metadata lookup, kept so that cancelling the progress dialog or onDestroy can
   * cancel it.
   */
  TrackInfoLoader trackInfoTask;
  /**
   * Compared with a stream URL by isDifferentHtml to decide whether stream metadata must be
   * fetched again; it is also kept across recreation.
   */
  volatile String lastHtml;
  /**
   * True while dialog 2 is meant to be showing. onPrepareDialog fills the dialog only when this is
   * set, and the OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Scroll offset of the track info text, saved and restored so a long description keeps its place
   * across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * -1 means not yet computed. onCreate fills it from AppDisplay, and it is passed to
   * AppDisplay.getName when share text has nothing better.
   */
  int fallbackColor = -1;
  /**
   * Copy of the text shown in the title view, set only through setTrackTitle, so receivers can
   * compare it with the no-track string without reading the view.
   */
  private String statusText;
  // View Variables
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu runs, and while the refresh item is removed.
   * startRefreshSpinner defers through refreshSpinnerPending while this is null.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when the track resources contain entries that need background expansion. In that case
   * loading goes through the playlist manager and a refresh action is offered.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next refreshTrackList or service connection may start track 0, and the flag is
   * then cleared.
   */
  private boolean needsRefresh;
  /**
   * Remembers a spinner request made before the menu existed. onCreateOptionsMenu honours it, and
   * it is saved across recreation.
   */
  private boolean refreshSpinnerPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item.
   */
  private boolean refreshActionNeeded;
  // Pending permission request
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  // Toolbar Variables
  private int toolbarColor;
  //
  // Views and temp values.
  //
  private Toast toast = null;
  /**
   * Views are looked up lazily and cached. onStop drops trackTitleView and seekBar, and playTrack
   * drops trackTitleView, so they are found again later.
   */
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  //
  // Configuration options.
  //
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped by the blinker on each tick, and decides whether the next tick shows or hides the
   * time.
   */
  private boolean blinkVisible = false;

  //
  // Other methods.
  //

  private String buildNowPlayingText(final AudioItem playlistItem) {
    // Builds "title (artist, album, year)", leaving out missing parts, then adds the URL when the
    // item shows it, and wraps the whole in the listening_to string. For example, title "Song",
    // artist "A", album "B" and no year give "Song (A, B)". With no title the URL alone is used. A
    // null item, or one with neither title nor URL, gives an empty string.
    String nowPlayingText = "";
    if (playlistItem != null) {
      final String songTitle = playlistItem.title;
      if (songTitle != null && songTitle.length() > 0) {
        final String artist = playlistItem.artist;
        final String album = playlistItem.album;
        final String year = playlistItem.year;
        nowPlayingText = songTitle;
        final boolean haveArtist =
          artist != null && artist.length() > 0;
        final boolean haveAlbum =
          album != null && album.length() > 0;
        final boolean haveYear =
          year != null && year.length() > 0;
        if (haveArtist || haveAlbum || haveYear) {
          nowPlayingText += " (";
          if (haveArtist) {
            nowPlayingText += artist;
            if (haveAlbum) {
              nowPlayingText += ", " + album;
            }
            if (haveYear) {
              nowPlayingText += ", " + year;
            }
          }
          else if (haveAlbum) {
            nowPlayingText += album;
            if (haveYear) {
              nowPlayingText += ", " + year;
            }
          }
          else if (haveYear) {
            nowPlayingText += year;
          }
          nowPlayingText += ")";
        }
        // showsUrl appends the URL after a space, e.g. "Song (A) " followed by the URL.
        if (playlistItem.showsUrl()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += playlistItem.url;
        }
      }
      else {
        final String url = playlistItem.url;
        if (url != null && url.length() > 0) {
          nowPlayingText = playlistItem.url;
        }
        else {
          nowPlayingText = "";
        }
      }
    }
    // Returning empty text instead of a bare listening_to string lets callers detect that there is
    // nothing to say and use their own fallback, as both share paths do.
    return (nowPlayingText.length() == 0)
      ? nowPlayingText
      : getString(
        R.string.listening_to,
        nowPlayingText);
  }

  /**
   * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
   * icon, the checked menu entry (through supportInvalidateOptionsMenu) and the REPEAT_MODE
   * preference that getRepeatMode reads back. A non-empty msg is shown as a toast.
   */
  private void applyRepeatMode(
      final Playlist.RepeatMode repeatMode, final String msg) {

    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    supportInvalidateOptionsMenu();
    final SharedPreferences prefs =
      getSharedPreferences("com.teldeto.bharatanenenumoviesong.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Sets the shuffle mode on both the local playlist and the service's playlist, reshuffling on
   * SHUFFLE. It then updates the icon, the menu and the PLAYLIST_MODE preference that
   * getShuffleMode reads.
   */
  private void applyShuffleMode(
      final Playlist.ShuffleMode shuffleMode, final String msg) {

    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist =
        audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's copy is shuffled only when its order differs from the local playlist that
        // was just shuffled. When both share one order, for instance because they are the same
        // object, a second shuffle would reorder it again.
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);
    supportInvalidateOptionsMenu();
    final SharedPreferences prefs =
      getSharedPreferences("com.teldeto.bharatanenenumoviesong.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  private void applyToolbarColors(final int toolbarBackColor) {
    // -1 means no explicit colour. The active colour then comes from the toolbar theme if one is
    // set; otherwise the field keeps its earlier value.
    if (toolbarBackColor == -1) {
      final int toolbarThemeId =
        ThemeUtils.getThemeResId(
          this,
          R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        // Use the color from the toolbar theme.
        final Context toolbarThemeContext =
          ThemeUtils.getThemedContext(
            this,
            toolbarThemeId);
        activeColor =
          ThemeUtils.getActiveColor(
            toolbarThemeContext);
      }
    }
    else {
      activeColor = toolbarBackColor;
    }
    // The inactive colour starts equal to the active one and is then derived from it by the
    // toolbar theme, when a theme exists.
    inactiveColor = activeColor;
    final int toolbarThemeId =
      ThemeUtils.getThemeResId(
        this,
        R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      final Context toolbarThemeContext =
        ThemeUtils.getThemedContext(
          this,
          toolbarThemeId);
      inactiveColor =
        ThemeUtils.getInactiveColor(
          toolbarThemeContext,
          activeColor);
    }

    // Play, pause, previous, next and the two time labels take the active colour. Shuffle and
    // repeat take the inactive colour until updateShuffleIcon and updateRepeatIcon recolour them
    // for their mode.
    ImageView imageView =
      (ImageView)findViewById(
        R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView =
      (TextView)findViewById(
        R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView =
      (ImageView)findViewById(
        R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView =
      (ImageView)findViewById(
        R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  private static String buildEventName() {
    // Lower-cases the activity type and appends "_event", which gives "audio_event".
    String eventName = "Audio";
    eventName = eventName.toLowerCase();
    eventName += "_event";
    return eventName;
  }

  private boolean canWriteSettings() {
    boolean canWrite = true;
    // Before Android M there is no runtime WRITE_SETTINGS check, so writing is treated as allowed.
    // From M on, Settings.System.canWrite decides.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private static boolean isCachedFile(final Audio303871 activity, final String url) {
    // Static so the background task can pass its activity. It is true only when a cache service is
    // connected, the URL is non-empty, and a file exists at cacheService.getPath(url).
    return activity.cacheService != null &&
        url != null &&
        url.length() > 0 &&
        new File(activity.cacheService.getPath(url)).exists();
  }

  /**
   * Hands newPlaylist to the service while keeping the service's place in it. If the service holds
   * a different object that matches newPlaylist, the playing index is carried over. If it holds an
   * unrelated playlist, the method returns without touching the service.
   */
  private void syncServicePlaylist(final Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist =
        audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.refresh();
        // Both receiver callers assign playlist = newPlaylist first, so this branch runs when the
        // service's copy is a separate object from the one just loaded.
        if (!servicePlaylist.isSameAs(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The tracks in the two playlists are in the same order, so
          // the currently-playing track index should be the same in both.
          int currentPlayingTrackIndex =
            servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if it points at the item the service reports as
          // current. Otherwise that item is searched for in newPlaylist, first with indexOf and
          // then by URL. For example, service index 3 with the current item found at 5 in
          // newPlaylist gives index 5.
          if (currentPlayingTrackIndex == -1 ||
              !AudioItem.areSame(
                servicePlaylist.getItem(currentPlayingTrackIndex),
                audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentPlayingTrackIndex =
                newPlaylist.indexOf(currentItem);
              if (currentPlayingTrackIndex == -1) {
                // Fall back to looking the item up by its URL.
                currentPlayingTrackIndex =
                  newPlaylist.indexOfUrl(currentItem.url);
              }
            }
            else {
              currentPlayingTrackIndex = -1;
            }
          }
          // An index of -1 or one out of range leaves newPlaylist's own current index as it was.
          if (newPlaylist.isValidIndex(currentPlayingTrackIndex)) {
            newPlaylist.setCurrentIndex(currentPlayingTrackIndex);
          }
        }
        // newPlaylist takes the service's playback state, which savePlaybackState later stores as
        // playerState.
        newPlaylist.playbackState = audioService.getState();
      }
      // Reached both after syncing and when the service had no playlist. retryCount is reset here,
      // as at every other point where the service is given a playlist.
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * Rebuilds the playlist from the track resource arrays inside the playlist manager service. A
   * bare builder with the current modes becomes the manager's current playlist, the resource ids
   * and save filename travel in the intent, and the result arrives as PLAYLIST_EXPANDED or ERROR.
   * The refresh spinner runs until then.
   */
  private void expandPlaylist() {
    // Expand the playlist in the background.
    final Intent intent =
      new Intent(
        "com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio303871_PlaylistManager.class);
    final Playlist.PlaylistBuilder builder =
      new Playlist.PlaylistBuilder(this);
    builder.path =
      "Audio303871/playlist_786847_702461_303871";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = this.getClass().getName();
    // The manager keeps the current playlist in static state, which the receiver later reads back
    // with getCurrentPlaylist, so it is set before the service starts.
    Audio303871_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra(
      "com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio303871_track_files);
    intent.putExtra(
      "com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio303871_track_titles);
    intent.putExtra(
      "com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio303871_track_descriptions);
    intent.putExtra(
      "com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio303871_track_types);
    intent.putExtra(
      "com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME",
      "Audio303871_playlist.json");
    intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true /*value*/);
    startService(intent);
    startRefreshSpinner();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio303871_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Class names of possible parent activities, read from a string-array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentCheck.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Reads REPEAT_MODE from the preference file that applyRepeatMode writes, with OFF as the
   * default. Enum valueOf never returns null and throws on an unknown stored name, so the playlist
   * and service fallbacks below are reached only if getSharedPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    final SharedPreferences prefs =
      getSharedPreferences("com.teldeto.bharatanenenumoviesong.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
          prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default. A stored name
   * that is not a ShuffleMode makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    final SharedPreferences prefs =
      getSharedPreferences("com.teldeto.bharatanenenumoviesong.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
          prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Gives the service this screen's playlist before playing, so Play always switches the service
   * to this list. The service is then started with its play action and the current index, or 0
   * when there is no playlist. Before the service is bound, the tap does nothing.
   */
  private void handleClickPlay() {
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      final Intent serviceIntent =
        new Intent(
          audioService.getPlayAction(),
          null,
          this,
          audioService.getClass());
      // Set up arguments for starting the service
      final int currentTrackIndex =
        (playlist != null) ? playlist.getCurrentIndex() : 0;
      serviceIntent.putExtra(
        "com.teldeto.bharatanenenumoviesong.extra.TRACK_INDEX",
        currentTrackIndex);
      serviceIntent.putExtra(
        "com.teldeto.bharatanenenumoviesong.extra.PLAYER_TYPE",
        0);
      startService(serviceIntent);
      buildEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Pause is a plain action intent to the service, ignored until the service is bound.
   */
  private void handleClickPause() {
    if (audioService != null) {
      final Intent serviceIntent =
        new Intent(
          audioService.getPauseAction(),
          null,
          this,
          audioService.getClass());
      startService(serviceIntent);
    }
  }

  /**
   * Stop is likewise a plain action intent, ignored until the service is bound.
   */
  private void handleClickStop() {
    if (audioService != null) {
      final Intent serviceIntent =
        new Intent(
          audioService.getStopAction(),
          null,
          this,
          audioService.getClass());
      startService(serviceIntent);
    }
  }

  /**
   * When the service is playing this playlist, the skip goes to the service. Otherwise only the
   * local selection moves back and the list redraws, without starting playback.
   */
  private void handleClickPrev() {
    if (isPlaylistActive()) {
      final Intent serviceIntent =
        new Intent(
          audioService.getPrevAction(),
          null,
          this,
          audioService.getClass());
      startService(serviceIntent);
    }
    else if (playlist != null) {
      playlist.previous();
      final RecyclerView.Adapter adapter =
        recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
    else {
      Toast.makeText(
        this,
        R.string.error_no_playlist,
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Mirrors handleClickPrev, moving forward with a MANUAL advance reason on the local playlist.
   */
  private void handleClickNext() {
    if (isPlaylistActive()) {
      final Intent serviceIntent =
        new Intent(
          audioService.getNextAction(),
          null,
          this,
          audioService.getClass());
      startService(serviceIntent);
    }
    else if (playlist != null) {
      playlist.next(Playlist.AdvanceReason.MANUAL);
      final RecyclerView.Adapter adapter =
        recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
    else {
      Toast.makeText(
        this,
        R.string.error_no_playlist,
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager counts as having
   * phone service. It gates the ringtone menu entry and setAsRingtone's RINGTONE type.
   */
  private boolean hasPhoneService() {
    final TelephonyManager telephony =
        (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return
        telephony == null ||
        telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * True only when a service is bound, a playlist exists, and the two playlists match. Most UI
   * updates driven by the service depend on this.
   */
  private boolean isPlaylistActive() {
    boolean result = false;
    if (audioService != null) {
      if (playlist != null) {
        final Playlist servicePlaylist =
          audioService.getPlaylist();
        if (playlist.matches(servicePlaylist)) {
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * True for a non-null value that differs from lastHtml. It never writes lastHtml, so calling it
   * has no side effect.
   */
  private boolean isDifferentHtml(final String html) {
    return (html != null && !html.equals(lastHtml));
  }

  /**
   * Selects trackIndex locally. Then, if the adapter has an item there and a service is known, it
   * hands over the playlist and starts the service's play action at that index.
   */
  private void playTrack(final int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
    final PlaylistAdapter playlistAdapter = ((PlaylistAdapter)adapter);
    AudioItem item = null;
    if (playlistAdapter != null) {
      item = playlistAdapter.getItem(trackIndex);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setShouldResume(false);
      final Intent serviceIntent =
          new Intent(
              audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());
      // Set up arguments for starting the service
      serviceIntent.putExtra(
          "com.teldeto.bharatanenenumoviesong.extra.TRACK_INDEX",
          trackIndex);
      startService(serviceIntent);
      // Dropping the cached title view makes the next updateSeekBar, which sets the title only
      // when the view is null, show the new track's now-playing text.
      trackTitleView = null;
      // When the connection has been dropped while audioService is still set from an earlier bind,
      // the same play intent is used to bind again and onServiceConnected refreshes the seek bar.
      // Otherwise the seek bar is refreshed now.
      if (!serviceBound) {
        bindRequested = true;
        bindService(
          serviceIntent,
          playbackConnection,
          Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }
    }
  }

  /**
   * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist. It then
   * restores the scroll position that savePlaybackState stored as listIndex, defaulting to 0.
   */
  void refreshTrackList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(
            new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio303871));
      }
      else {
        final PlaylistAdapter adapter =
          (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // A pending refresh starts track 0 when the service is stopped, or paused on a different
      // playlist. A service that is playing, or paused on this list, is left alone.
      if (needsRefresh && playlist != null && audioService != null) {
        // See if the playlist we're using matches the playlist in the
        // AudioService.
        final boolean isCurrentPlaylist =
          playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
          playTrack(0);
        }
        needsRefresh = false;
      }
    }
  }

  /**
   * Stores the request so the asynchronous answer can finish it. If WRITE_EXTERNAL_STORAGE is
   * missing, it asks for it, first showing a rationale dialog when Android says one is due. If the
   * permission is already held, the sound is set at once. Codes 1 to 3 match the context-menu
   * groups.
   */
  private void requestStoragePermission(
      final int requestCode,
      final int trackIndex) {

    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(
          this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The stored pendingRequestCode is passed so onRequestPermissionsResult
                    // receives the same code and reads the track from pendingTrackIndex.
                    ActivityCompat.requestPermissions(
                        Audio303871.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);

                    break;
                  // Any answer other than Yes abandons the request.
                  case DialogInterface.BUTTON_NEUTRAL:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(
            this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    }
    else {
      // The permission has already been granted.
      switch (requestCode) {
        case 1:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      // Reset the pending permission parameters.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible, e.g. one row taller than the
   * screen) and the playlist's state and current index in this activity's private preferences.
   * Nothing is saved before the layout manager exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex =
        layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Publishes the playlist to the manager's static current slot, then asks the manager service to
   * write it to the JSON file named in the intent.
   */
  private void savePlaylist() {
    final Intent intent =
      new Intent(
        "com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.action.SAVE",
        null,
        this,
        Audio303871_PlaylistManager.class);
    intent.putExtra(
      "com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME",
      "Audio303871_playlist.json");
    Audio303871_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * track is not a live stream, and phone service exists for the ringtone type. Each failure shows
   * its own toast. On success SetRingtoneService receives the item, the playlist folder and the
   * RingtoneManager type.
   */
  private void setAsRingtone(final int pos, final int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      // We can write.
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(pos)) {
          item = playlist.getItem(pos);
        }
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(
              this,
              getString(
                R.string.unable_to_set_live_stream, getTypeLabel(type)),
              Toast.LENGTH_LONG).show();
          }
          else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
            final Intent intent =
              new Intent(this, SetRingtoneService.class);
            intent.putExtra(
              "com.teldeto.bharatanenenumoviesong.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra(
              "com.teldeto.bharatanenenumoviesong.SetRingtoneService.AUDIO_FOLDER",
              playlist.folder);
            intent.putExtra(
              "com.teldeto.bharatanenenumoviesong.SetRingtoneService.RINGTONE_TYPE",
              type);
            startService(intent);
          }
          else {
            Toast.makeText(
              this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(
            this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(
          this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(
        this,
        getString(
          R.string.unable_to_set_no_external_storage,
          getTypeLabel(type)),
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looked up once and cached; calls made before the layout contains the label are dropped without
   * effect.
   */
  private void setCurrentTime(final String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTotalTime(final String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * statusText is updated even when the view is missing, so it still holds the intended title for
   * later comparisons and for saved state.
   */
  private void setTrackTitle(final String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Yes and No share one click listener, which tells them apart by the which argument. Back or a
   * touch outside the dialog reaches cancelListener.
   */
  private void showConfirmDialog(
      final String message,
      final DialogInterface.OnClickListener clickListener,
      final DialogInterface.OnCancelListener cancelListener) {

    final AlertDialog.Builder builder =
      new AlertDialog.Builder(this);
    builder.setMessage(message)
            .setPositiveButton(android.R.string.yes, clickListener)
            .setNegativeButton(android.R.string.no, clickListener)
            .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Empty messages are ignored. The Toast is created once with empty text and then reused.
   */
  private void showToast(final String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast =
          Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * maxAge is in milliseconds. onCreate passes 0 after restoring a track info dialog or lookup,
   * and otherwise, like onRestart, 24 × 3,600,000 = 86,400,000, one day. The manager answers with
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void startPlaylistLoad(final long maxAge) {
    // Load the playlist in the background.
    final Intent intent =
      new Intent(
        "com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.action.LOAD",
        null,
        this,
        Audio303871_PlaylistManager.class);
    intent.putExtra(
      "com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME",
      "Audio303871_playlist.json");
    intent.putExtra(
      "com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAge);
    startService(intent);
  }

  /**
   * Replaces the refresh item's view with an indeterminate progress layout. Before the menu exists
   * it only records the request, which onCreateOptionsMenu replays.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.indeterminate_progress);
      refreshSpinnerPending = false;
    }
    else {
      refreshSpinnerPending = true;
    }
  }

  void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    // Also clears a deferred request, so stopping before the menu is built cancels the pending
    // spinner.
    refreshSpinnerPending = false;
  }

  private void updatePlayPauseButtons(final boolean playing) {
    // Exactly one button is visible: pause only when playing is true and the service is on this
    // playlist, play in every other case.
    final boolean showAsPlaying = playing && isPlaylistActive();
    if (playButton == null) {
      playButton =
        (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showAsPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton =
        (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showAsPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
    final ImageView indicatorView =
      (ImageView)findViewById(
        R.id.indicator_repeat);
    if (indicatorView != null) {
      // ALL_TRACKS and ONE_TRACK draw in the active colour and OFF in the inactive one; ONE_TRACK
      // uses its own drawable. For ALL_TRACKS the later SRC_IN filter replaces the theme-colour
      // filter set just before it.
      switch (repeatMode) {
        case ALL_TRACKS:
          indicatorView.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          indicatorView.setColorFilter(
            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          indicatorView.setColorFilter(
            activeColor,
            PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicatorView.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          indicatorView.setColorFilter(
            activeColor,
            PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          indicatorView.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          indicatorView.setColorFilter(
            inactiveColor,
            PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateSeekBar() {
    // Always looks the seek bar up again, because onStop drops the cached reference.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistActive()) {
        seekBar.setEnabled(true);
        // Once prepared, the bar's maximum is the track duration and both time labels are filled.
        // -1 from the service means unknown and shows "0:00".
        if (audioService.isPrepared()) {
          final int duration = audioService.getDuration();
          seekBar.setMax(duration);
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          final int seekPosition =
            audioService.getCurrentPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            final String time = TimeFormatter.format(seekPosition);
            setCurrentTime(time);
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          final int totalDuration = audioService.getDuration();
          if (totalDuration != -1) {
            final String time = TimeFormatter.format(totalDuration);
            setTotalTime(time);
          }
          else {
            setTotalTime("0:00");
          }
          // Polling starts only while playing. progressUpdater reposts itself every second and
          // stops once playback stops.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(
                progressUpdater,
                1000); // call this every second
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // The listener is installed again on every call, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(
              final SeekBar seekBar,
              final int progress,
              final boolean fromUser) {
              // Only user drags seek; programmatic setProgress calls reach onProgressChanged with
              // fromUser false and are ignored. When the service is on another playlist, the label
              // still follows the drag but no seek happens.
              if (fromUser && audioService != null) {
                if (isPlaylistActive()) {
                  audioService.seekTo(progress);
                }
                String time =
                  TimeFormatter.format(progress);
                setCurrentTime(time);
              }
            }
            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {}
          });
        // Keeps the play/pause pair in step with the service each time the bar is refreshed.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void updateShuffleIcon(
      final Playlist.ShuffleMode shuffleMode) {

    final ImageButton indicatorView =
      (ImageButton)findViewById(
        R.id.indicator_shuffle);
    if (indicatorView != null) {
      // SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and
      // any other mode reset the drawable and use the inactive tint.
      switch (shuffleMode) {
        case SEQUENTIAL:
          indicatorView.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          indicatorView.setColorFilter(
            inactiveColor,
            PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          indicatorView.setColorFilter(
            activeColor,
            PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicatorView.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          indicatorView.setColorFilter(
            inactiveColor,
            PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  //
  // Anonymous Classes.
  //

  //
  // Updates the seek bar while the activity is in the foreground
  //

  private Runnable progressUpdater =
    new Runnable() {
      // Posted on the seek bar, so it runs on the UI thread. A position of -1 is written to the
      // bar unchanged but shown as "0:00".
      public void run() {
        if (audioService != null) {
          if (seekBar != null) {
            final int seekPosition =
              audioService.getCurrentPosition();
            if (seekPosition != -1) {
              seekBar.setProgress(seekPosition);
              String time = TimeFormatter.format(seekPosition);
              setCurrentTime(time);
            }
            else {
              seekBar.setProgress(seekPosition);
              setCurrentTime("0:00");
            }
            // Re-posts itself only while the service is playing, so pause or stop ends the cycle
            // until updateSeekBar starts it again.
            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000);
            }
          }
        }
      }
    };

  @Override
  protected void onPause() {
    // Scroll position and playback state are saved on every pause, before the activity can be
    // killed.
    super.onPause();
    savePlaybackState();
    retainingConfig = false;
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    final Dialog dialog;
    // Dialog 2 is the track info view, built once and refilled by onPrepareDialog. Dialog 3 is the
    // indeterminate progress shown during a lookup.
    switch (id) {
      case 2:
        trackInfoView =
          LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public final void onClick(final DialogInterface dialogInterface, final int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public final void onCancel(final DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case 3: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            public final void onCancel(final DialogInterface dialogInterface) {
              // Cancelling the progress dialog aborts the lookup and removes dialog 3, so the next
              // showDialog(3) builds a fresh one.
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrack = null;
                removeDialog(3);
              }
            }
          });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // For dialog 2, fills the title and shows artist, album, year, stream stats and description,
    // each with its heading and rule only when its text is non-empty, hiding all three otherwise.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView =
            (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // A missing title shows the track_has_no_title string instead of an empty line.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleView.setText(trackInfoTitle);
          } else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }
        final View artistHeadingTitleView =
            trackInfoView.findViewById(R.id.artist_heading);
        final View artistHeadingLineView =
            trackInfoView.findViewById(R.id.artist_line);
        final TextView artistView =
            (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeadingTitleView != null) {
            artistHeadingTitleView.setVisibility(View.VISIBLE);
          }
          if (artistHeadingLineView != null) {
            artistHeadingLineView.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingTitleView != null) {
            artistHeadingTitleView.setVisibility(View.GONE);
          }
          if (artistHeadingLineView != null) {
            artistHeadingLineView.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }
        final View albumHeadingTitleView =
            trackInfoView.findViewById(R.id.album_heading);
        final View albumHeadingLineView =
            trackInfoView.findViewById(R.id.album_line);
        final TextView albumView =
            (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeadingTitleView != null) {
            albumHeadingTitleView.setVisibility(View.VISIBLE);
          }
          if (albumHeadingLineView != null) {
            albumHeadingLineView.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeadingTitleView != null) {
            albumHeadingTitleView.setVisibility(View.GONE);
          }
          if (albumHeadingLineView != null) {
            albumHeadingLineView.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }
        final View yearHeadingTitleView =
            trackInfoView.findViewById(R.id.year_heading);
        final View yearHeadingLineView =
            trackInfoView.findViewById(R.id.year_line);
        final TextView yearView =
            (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeadingTitleView != null) {
            yearHeadingTitleView.setVisibility(View.VISIBLE);
          }
          if (yearHeadingLineView != null) {
            yearHeadingLineView.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeadingTitleView != null) {
            yearHeadingTitleView.setVisibility(View.GONE);
          }
          if (yearHeadingLineView != null) {
            yearHeadingLineView.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }
        final View shoutcastHeadingTitleView =
            trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastHeadingLineView =
            trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastView =
            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeadingTitleView != null) {
            shoutcastHeadingTitleView.setVisibility(View.VISIBLE);
          }
          if (shoutcastHeadingLineView != null) {
            shoutcastHeadingLineView.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeadingTitleView != null) {
            shoutcastHeadingTitleView.setVisibility(View.GONE);
          }
          if (shoutcastHeadingLineView != null) {
            shoutcastHeadingLineView.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }
        final View descriptionHeadingTitleView =
          trackInfoView.findViewById(R.id.description_heading);
        final View descriptionHeadingLineView =
          trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionView =
          (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null &&
            trackInfoDescription.length() > 0) {
          if (descriptionHeadingTitleView != null) {
            descriptionHeadingTitleView.setVisibility(View.VISIBLE);
          }
          if (descriptionHeadingLineView != null) {
            descriptionHeadingLineView.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new description text is laid out;
              // scrolling at once would be limited by the old content height.
              scrollView.post(new Runnable() {
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeadingTitleView != null) {
            descriptionHeadingTitleView.setVisibility(View.GONE);
          }
          if (descriptionHeadingLineView != null) {
            descriptionHeadingLineView.setVisibility(View.GONE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {
      // Runs on every showDialog(3), including when a managed dialog is restored after recreation,
      // so the lookup starts again for the restored pendingTrack.
      final AudioItem item = pendingTrack;
      if (item != null) {
        if (item.trackType.isLiveStream()) {
          // A live stream is queried with MetadataTask only when its URL differs from lastHtml;
          // otherwise the dialog opens with empty stream info.
          if (isDifferentHtml(item.url)) {
            pendingTrack = item;
            final MetadataTask.ResultListener callback = new Audio303871_StreamInfoListener(this, item);
            final MetadataTask task =
                new MetadataTask(callback);
            trackInfoTask = task;
            task.execute(new String[]{item.url});
          } else {
            // The metadata was already retrieved; just display it.
            showTrackInfoDialog(item, StreamInfo.empty());
          }
        } else {  // This is not a live stream
          pendingTrack = item;
          final TrackInfoListener callback = new Audio303871_TrackInfoListener(this, item);
          // Asset tracks are opened from the app's assets, prefixed by the playlist folder when
          // one is set; e.g. folder "music" and url "a.mp3" open "music/a.mp3". If openFd throws,
          // the lookup state is cleared and basic info is posted instead.
          if (item.isAsset()) {
            final AssetInfoTask task =
                new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
              String filename = item.url;
              final String folder = playlist.folder;
              if (folder != null &&
                  !"".equals(folder)) {
                filename = folder + "/" + filename;
              }
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
            } catch (final IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrack = null;
              if (uiHandler != null) {
                uiHandler.post(
                    new Audio303871_ShowBasicTrackInfo(this, item));
              }
            }
          } else {
            // Tracks that are not assets go to FileInfoTask by URL.
            final FileInfoTask task =
                new FileInfoTask(callback);
            trackInfoTask = task;
            task.execute(new String[]{item.url});
          }
        }
      } else {
        // With no pending track, a runnable that reports the info as unavailable is posted
        // instead.
        if (uiHandler != null) {
          uiHandler.post(
              new Audio303871_TrackInfoUnavailable(this));
        }
      }
    }
  }

  /**
   * Result callback for the lookups. It clears the lookup state at once and posts the rest to the
   * UI thread, where the progress dialog is removed, the info fields are filled and dialog 2 is
   * shown. Artist, album and year are always blanked here, so only title, stream stats and
   * description appear.
   */
  void showTrackInfoDialog(
      final AudioItem item, final StreamInfo info) {

    trackInfoTask = null;
    pendingTrack = null;
    if (uiHandler != null) {
      uiHandler.post(
              new Runnable() {
                public final void run() {
              removeDialog(3);
              // Stream stats are built only for a real result. StreamInfo.empty() is recognised by
              // identity through !=, so only that exact object counts as no data.
              if (info != null && info != StreamInfo.empty()) {
                String trackTitle;
                // Set values to pass to track info dialog
                String lineSeparator =
                        System.getProperty("line.separator");
                // A stream title is placed two line separators below the track title, e.g.
                // "Radio", a blank line, then "Now: Song".
                if (info.getTitle().length() > 0) {
                  trackTitle =
                          item.title + lineSeparator + lineSeparator +
                          info.getTitle();
                } else {
                  trackTitle = item.title;
                }
                trackInfoTitle = trackTitle;
                String status;
                // online is treated as a flag: any non-zero value reads as online.
                if (info.online != 0) {
                  status = getString(R.string.metadata_status_online);
                } else {
                  status = getString(R.string.metadata_status_offline);
                }
                trackInfoShoutcast = status
                                     + lineSeparator
                                     + getString(
                                             R.string.metadata_current_listeners,
                                             info.currentListeners,
                                             info.uniqueListeners)
                                     + lineSeparator
                                     + getString(
                                             R.string.metadata_peak_listeners,
                                             info.peakListeners)
                                     + lineSeparator
                                     + getString(
                                             R.string.metadata_max_listeners,
                                             info.maxListeners)
                                     + lineSeparator
                                     + getString(
                                             R.string.metadata_bitrate,
                                             info.bitrate);
              } else {
                // Set values to pass to track info dialog
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
              }
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
              isDifferentHtml(item.url);
            }
          });
    }
  }

  // Scrolls the track info dialog back to the top.
  void updateTrackInfoView() {
    // Resets the stored offset as well, so a later onPrepareDialog does not scroll the description
    // back down.
    trackInfoScrollY = 0;
    if (trackInfoView != null) {
      trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
    }
  }

  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread.
   */
  private final Handler uiHandler = new Handler();

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  //
  // Main Activity lifecycle
  //

  @Override
  public void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio303871_activity_title);

    // The control bar is inflated from a stub. setInflatedId(NO_ID) keeps whatever id the inflated
    // layout declares, and a failed inflate hides the stub.
    final ViewStub controlViewStub =
      (ViewStub)findViewById(R.id.music_controls);
    if (controlViewStub != null) {
      controlViewStub.setLayoutResource(R.layout.music_controls);
      controlViewStub.setInflatedId(View.NO_ID);
      if (controlViewStub.inflate() == null) {
        controlViewStub.setVisibility(View.GONE);
      }
    }
    // Every control button routes to onClick, which dispatches on the view id.
    if (playButton == null) {
      playButton =
        (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton =
        (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    final ImageButton prevButton =
      (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    final ImageButton nextButton =
      (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    final ImageButton shuffleModeButton =
      (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleModeButton != null) {
      shuffleModeButton.setOnClickListener(this);
    }
    final ImageButton repeatModeButton =
      (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatModeButton != null) {
      repeatModeButton.setOnClickListener(this);
    }
    //
    // Recycler
    //

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // recyclerView is used without a null check, so audio_main must contain the recycler view.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (fallbackColor == -1) {
      fallbackColor =
        AppDisplay.getFallbackColor(
          this);
    }

    // Restores the track info dialog state, the title text and the refresh flags saved in
    // onSaveInstanceState, using the same keys; a saved title is shown again at once.
    if (savedInstanceState != null) {
      showingTrackInfo =
        savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack =
        (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshSpinnerPending =
        savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshActionNeeded =
        savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
        savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    needsRefresh = false;

    // When the manager is already loading or expanding, for example across a rotation, no new load
    // starts and the pending broadcast delivers the playlist.
    if (!Audio303871_PlaylistManager.isLoadingOrExpanding(this)) {
      // See if the playlist needs to be refreshed.
      playlistExpandable =
        Playlist.isExpandable(this,
          R.array.Audio303871_track_types,
          R.array.Audio303871_track_files);
      if (playlistExpandable) {
        refreshActionNeeded = true;

        // Load the playlist in the background.
        // If the playlist fails to load, it will be expanded.
        final boolean activityRestored =
          showingTrackInfo || pendingTrack != null;
        // A restored info dialog or lookup asks for maxAge 0; otherwise the limit is one day,
        // 86,400,000 ms.
        final long updateAge =
          (activityRestored) ? 0 : 24 /*hours*/ * 3600000L;
        startPlaylistLoad(updateAge);
      }
      else {
        // A playlist with nothing to expand is built synchronously from the resource arrays and
        // shown at once.
        final Playlist.PlaylistBuilder builder =
          new Playlist.PlaylistBuilder(this);
        builder.path =
          "Audio303871/playlist_786847_702461_303871";
        final Playlist.PlaylistBuilder loadedBuilder =
          builder.loadFromResources(this,
            R.array.Audio303871_track_files,
            R.array.Audio303871_track_titles,
            R.array.Audio303871_track_descriptions,
            R.array.Audio303871_track_types);
        loadedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        loadedBuilder.shuffleMode = getShuffleMode();
        loadedBuilder.repeatMode = getRepeatMode();
        loadedBuilder.activityClassName = this.getClass().getName();
        playlist = loadedBuilder.build();
        refreshTrackList();
      }
    }
    else {
      // Only a fresh start recomputes expandability; after a restore the saved flags are kept.
      if (savedInstanceState == null) {
        // Set up the refresh option, even if we're not currently
        // loading the playlist.
        playlistExpandable =
          Playlist.isExpandable(this,
            R.array.Audio303871_track_types,
            R.array.Audio303871_track_files);
        refreshActionNeeded = playlistExpandable;
      }
      // Shows the spinner again when an expansion that started before recreation is still running.
      if (Audio303871_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // The hardware volume keys adjust music volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load ads
    final LinearLayout adViewLayout =
      (LinearLayout)findViewById(
        R.id.contentAdLayout);
    AdManager.setupAds(this, adViewLayout);

    final Display display =
      ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyToolbarColors take colours from the toolbar theme until onToolbarSwatchReady
    // supplies a real colour.
    applyToolbarColors(-1 /*toolbarBackColor*/);
  }

  private int lastRotation = -1;

  @Override
  public void onClick(final View v) {
    if (v != null) {
      final int id = v.getId();
      if (id == R.id.play) {
        handleClickPlay();
      }
      else if (id == R.id.pause) {
        handleClickPause();
      }
      else if (id == R.id.stop) {
        handleClickStop();
      }
      else if (id == R.id.prev) {
        handleClickPrev();
      }
      else if (id == R.id.next) {
        handleClickNext();
      }
      else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved preference, not on the
        // playlist field.
        final Playlist.ShuffleMode shuffleMode =
          getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          applyShuffleMode(
            Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        }
        else {
          applyShuffleMode(
            Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        final Playlist.RepeatMode repeatMode =
          getRepeatMode();
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
        // toast.
        switch (repeatMode) {
          case ALL_TRACKS:
            applyRepeatMode(
              Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
            break;
          case ONE_TRACK:
            applyRepeatMode(
              Playlist.RepeatMode.ALL_TRACKS,
              getString(
                R.string.repeating_all_songs));
            break;
          case OFF:
            applyRepeatMode(
              Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
            break;
          default:
            break;
        }
      }
    }
  }

  //
  // Track list callbacks
  //

  @Override
  public final void onTrackClick(final int adapterPosition) {
    // Negative positions are ignored; RecyclerView reports -1 for a row with no adapter position.
    if (adapterPosition >= 0) {
      playTrack(adapterPosition);
      buildEventName();
      getActivityTitleForAnalytics();
    }
  }

  //
  // Context menus
  //

  @Override
  public final void onTrackContextMenu(
      final ContextMenu menu, final int adapterPosition) {

    // Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
    // info) and its item id carries the track position, which onContextItemSelected reads back.
    if (playlist != null && playlist.isValidIndex(adapterPosition)) {
      final AudioItem item = playlist.getItem(adapterPosition);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(
            6,
            adapterPosition,
            Menu.NONE,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs both its flag and phone service.
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(
          1,
          adapterPosition,
          Menu.NONE,
          R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(
          2,
          adapterPosition,
          Menu.NONE,
          R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(
          3,
          adapterPosition,
          Menu.NONE,
          R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(
          4,
          adapterPosition,
          Menu.NONE,
          R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    boolean result = false;
    // The item id holds the track position placed there when the menu was built; the group id
    // selects the action.
    final int position = item.getItemId();
    // An item id of -1 means the item did not come from a track menu, so the base class handles
    // it.
    if (position != -1) {
      result = true;
      switch (item.getGroupId()) {
        case 1:
          // Sound-type actions first need WRITE_SETTINGS on Android M and later. Once that is
          // held, or not needed, the storage permission is requested, and the sound is set when
          // both are in place.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(1, position);
            }
            else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(2, position);
            }
            else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(3, position);
            }
            else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;
        case 4:
          if (shareEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              final AudioItem playlistItem = playlist.getItem(position);
              if (playlistItem != null) {
                // Share text falls back to listening_to with the app name when the track has
                // neither title nor URL.
                final String title = buildNowPlayingText(playlistItem);
                final String fullTitle =
                  (title.length() == 0)
                    ? getString(
                      R.string.listening_to,
                      AppDisplay.getName(
                        this, fallbackColor))
                    : title;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, fullTitle);
              }
              else {
                Toast.makeText(
                  this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;

        case 6:
          // Show the track info for the item the user tapped
          if (playlist != null) {
            final AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
              playlistItem.trackType.isLiveStream();
              pendingTrack = playlistItem;
              // pendingTrack is set before showDialog(3) because onPrepareDialog reads it to
              // choose and start the lookup.
              showDialog(3);
            }
          }
          break;

        // Group 11 downloads the track with autoplay, through the connected cache service or, when
        // none is connected, by starting the cache service with a DOWNLOAD intent. Live streams
        // and non-downloadable items are skipped.
        case 11: {

          if (playlist != null) {
            final AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
              if (cacheService != null) {
                cacheService.startDownload(playlistItem.url, false, true);
              }
              else {
                // Cache the file in the background
                final Intent serviceIntent =
                  new Intent(
                    "com.teldeto.bharatanenenumoviesong.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                serviceIntent.putExtra(
                  "com.teldeto.bharatanenenumoviesong.extra.FROM_URI",
                  playlistItem.url);
                serviceIntent.putExtra(
                  "com.teldeto.bharatanenenumoviesong.extra.AUTOPLAY",
                  true /*value*/);
                startService(serviceIntent);
              }
              buildEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }

        // Group 12 is the same download without autoplay.
        case 12: {

          if (playlist != null) {
            final AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
              if (cacheService != null) {
                cacheService.startDownload(playlistItem.url, false, false);
              }
              else {
                // Cache the file in the background
                final Intent serviceIntent =
                  new Intent(
                    "com.teldeto.bharatanenenumoviesong.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                serviceIntent.putExtra(
                  "com.teldeto.bharatanenenumoviesong.extra.FROM_URI",
                  playlistItem.url);
                serviceIntent.putExtra(
                  "com.teldeto.bharatanenenumoviesong.extra.AUTOPLAY",
                  false /*value*/);
                startService(serviceIntent);
              }
            }
          }
          break;
        }

        // Group 13 cancels a download, and only when the cache service is connected.
        case 13:
          if (playlist != null && cacheService != null) {
            final AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
              cacheService.cancelDownload(playlistItem.url);
            }
          }
          break;

        // Groups 14 and 15 both play the track at the chosen position.
        case 14:
        {
          playTrack(position);
          buildEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 15: {

          playTrack(position);
          buildEventName();
          getActivityTitleForAnalytics();
          break;
        }

        // Groups 16 and 17 pause or stop, but only when the chosen row is the service's current
        // track on this playlist; any other row does nothing.
        case 16: {
            if (audioService != null && playlist != null) {
              final boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
              if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setShouldResume(false);
                final Intent serviceIntent = new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                startService(serviceIntent);
              }
            }
          break;
        }

        case 17: {

          if (audioService != null && playlist != null) {
            final boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
              audioService.retryCount = 0;
              audioService.setShouldResume(false);
              final Intent serviceIntent = new Intent(
                                      audioService.getStopAction(),
                                      null,
                                      this,
                                      audioService.getClass());
              startService(serviceIntent);
            }
          }

          break;
        }

        // Group 18 rewinds the current track to 0 and resets the cached size for its URL. For any
        // other row only the cached size is reset. The list redraws whenever something changed.
        case 18: {

          if (audioService != null && playlist != null) {
            boolean refresh = false;
            final boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
              audioService.retryCount = 0;
              audioService.setShouldResume(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setSize(playlist.getUrl(position), 0);
              }
              refresh = true;
            }
            else {
              if (cacheService != null) {
                cacheService.setSize(playlist.getUrl(position), 0);
                refresh = true;
              }
            }
            if (refresh) {
              final RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }

        // Group 19 deletes the cached copy directly, or through a DELETE intent when the cache
        // service is not connected.
        case 19: {

          if (playlist != null) {
            final AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
              if (cacheService != null) {
                cacheService.deleteItem(playlistItem.url);
              }
              else {
                // Delete the cached file in the background
                final Intent serviceIntent =
                  new Intent(
                    "com.teldeto.bharatanenenumoviesong.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                serviceIntent.putExtra(
                  "com.teldeto.bharatanenenumoviesong.extra.FROM_URI",
                  playlistItem.url);
                startService(serviceIntent);
              }
            }
          }
          break;
        }
        default:
          result = super.onContextItemSelected(item);
          break;
      }
    }
    else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  /**
   * Stores the pending request and asks for confirmation, then opens the system write-settings
   * screen for this package with request code 50. onActivityResult continues with the storage step
   * if the permission was given.
   */
  private void requestWriteSettingsPermission(
      final int requestCode,
      final int trackIndex) {

    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        public final void onClick(final DialogInterface dialog, final int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              final android.content.Intent intent =
                new android.content.Intent(
                  android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(
                Uri.parse("package:com.teldeto.bharatanenenumoviesong"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEUTRAL:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        public final void onCancel(final DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /**
   * Maps a RingtoneManager type to its display label. Any other type throws, so callers must pass
   * one of the three constants.
   */
  private String getTypeLabel(final int type) {
    String name = null;
    switch(type) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  //
  // Action bar menus
  //

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean captured = false;
    switch (item.getItemId()) {
      // goto_current_track always reports that there is no current track.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        captured = true;
        break;
      }
      // Shuffle choices leave captured false, so the base class also handles them. Repeat choices
      // are captured only when a playlist exists.
      case R.id.shuffle_mode_on:
        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          captured = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          captured = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.OFF, null);
          captured = true;
        }
        break;
      // Refresh saves the scroll position first, then expands the playlist again in the
      // background.
      case R.id.refresh: {
        savePlaybackState();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
        captured = true;
        break;
      }
      // Share prefers the service's now-playing text when the service is prepared, skipping the
      // no-track text, and adds the URL when the item shows it. Otherwise it uses the local
      // current item. An empty result becomes listening_to with the app name.
      case R.id.share: {
        String title = "";
        if (audioService != null && audioService.isPrepared()) {
          String trackTitle =
            audioService.getNowPlayingText();
          if (trackTitle != null &&
              trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, trackTitle);
          }
          final AudioItem currentItem =
            audioService.getCurrentItem();
          if (currentItem != null && currentItem.showsUrl()) {
            if (title.length() > 0) {
              title += " ";
            }
            title += currentItem.url;
          }
        }
        else if (playlist != null &&
            playlist.getCurrentIndex() != -1) {
          title =
            buildNowPlayingText(
              playlist.getCurrentItem());
        }
        if (title.length() == 0) {
          title = getString(
            R.string.listening_to,
            AppDisplay.getName(this, fallbackColor));
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(intent);
        captured = true;
        break;
      }
      // Stop is captured even when no service is bound.
      case R.id.stop: {
        if (audioService != null) {
          final Intent serviceIntent =
            new Intent(
              audioService.getStopAction(),
              null,
              this,
              audioService.getClass());
          startService(serviceIntent);
        }
        captured = true;
        break;
      }
    }
    return
      captured ||
        super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {

    // Checks the submenu entries that match the saved shuffle and repeat modes. applyShuffleMode
    // and applyRepeatMode invalidate the menu, so this runs again after each change.
    final MenuItem shuffleMenuItem =
      menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      final SubMenu shuffleModeMenu = shuffleMenuItem.getSubMenu();
      if (shuffleModeMenu != null) {
        final Playlist.ShuffleMode shuffleMode =
          getShuffleMode();
        final int itemId =
          (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on;
        final MenuItem shuffleModeItem = shuffleModeMenu.findItem(itemId);
        if (shuffleModeItem != null) {
          shuffleModeItem.setChecked(true /*value*/);
        }
      }
    }
    final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      final SubMenu repeatModeMenu = repeatMenuItem.getSubMenu();
      if (repeatModeMenu != null) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = 0;
        switch (repeatMode) {
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            itemId = R.id.repeat_mode_off;
            break;
        }
        final MenuItem repeatModeItem = repeatModeMenu.findItem(itemId);
        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true /*value*/);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onActivityResult(
      final int requestCode,
      final int resultCode,
      final Intent data) {

    // 50 is the code used when the write-settings screen was opened. The result code is ignored
    // and canWriteSettings is checked directly. On success the storage step continues with the
    // saved request; otherwise the request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onRequestPermissionsResult(
    final int requestCode,
    final String permissions[],
    final int[] grantResults) {

    // Codes 1 to 3 set the matching sound type for pendingTrackIndex when the first permission was
    // granted; a denial does nothing. The pending request is cleared in every case, including
    // unrelated codes.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(
          requestCode,
          permissions,
          grantResults);
        break;
    }
    // Reset the pending permission parameters.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // When an expandable playlist screen comes back, ads refresh and the manager's last status
    // decides the next step: EXPANDED expands again, and SAVED starts a load with a one-day age
    // limit.
    if (playlistExpandable) {
      AdManager.refreshAds();
      final PlaylistStatus podcastLoaderStatus =
          Audio303871_PlaylistManager.readStatus(this);
      if (podcastLoaderStatus ==
          PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (podcastLoaderStatus ==
          PlaylistStatus.SAVED) {
        // Load the playlist in the background, if it needs to be updated
        startPlaylistLoad(24 /*hours*/ * 3600000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {

    // Marks a configuration change in progress; onPause clears the flag again.
    retainingConfig = true;

    return (super.onRetainCustomNonConfigurationInstance());
  }

  //
  // Instance save/restore
  //
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves everything onCreate restores, under the same keys. The scroll offset is read from the
    // live dialog and written only while track info is showing.
    super.onSaveInstanceState(outState);
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView =
          trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
    outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player type is read again on every start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to Playback Service
    if (!serviceBound && !bindRequested) {
      // Binds with the START action and BIND_AUTO_CREATE, which creates the service if needed.
      // bindRequested blocks a second bind until onStop resets it.
      bindRequested = true;
      final Intent startIntent =
        new Intent(
          "com.teldeto.bharatanenenumoviesong.audio.action.START",
          null,
          this,
          AudioService.class);
      startIntent.putExtra(
        "com.teldeto.bharatanenenumoviesong.extra.PLAYER_TYPE",
        0);
      bindService(
        startIntent,
        playbackConnection,
        Context.BIND_AUTO_CREATE);
    }
    // Receivers are registered here and unregistered in onStop, so UI updates arrive only while
    // the activity is visible. Each field is null whenever its receiver is not registered.
    if (audioServiceReceiver == null) {
      final IntentFilter iFilter =
        new IntentFilter(
          "com.teldeto.bharatanenenumoviesong.broadcast.STATE_CHANGED");
      iFilter.addAction("com.teldeto.bharatanenenumoviesong.broadcast.NOW_PLAYING_TEXT_CHANGED");
      iFilter.addAction("com.teldeto.bharatanenenumoviesong.broadcast.POSITION_CHANGED");
      iFilter.addAction("com.teldeto.bharatanenenumoviesong.broadcast.TRACK_CHANGED");
      iFilter.addAction("com.teldeto.bharatanenenumoviesong.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, iFilter);
      }
    }
    if (ringtoneReceiver == null) {
      final IntentFilter iFilter =
        new IntentFilter(
          "com.teldeto.bharatanenenumoviesong.SetRingtoneService.RINGTONE_SET");
      iFilter.addAction("com.teldeto.bharatanenenumoviesong.SetRingtoneService.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, iFilter);
      }
    }
    if (playlistReceiver == null) {
      final IntentFilter iFilter =
        new IntentFilter(
          "com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.broadcast.PLAYLIST_LOADED");
      iFilter.addAction("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      iFilter.addAction("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.broadcast.PLAYLIST_SAVED");
      iFilter.addAction("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      iFilter.addAction("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, iFilter);
      }
    }
    // Make sure the seek bar is updated
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save the playlist
    if (playlistExpandable &&
        !Audio303871_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      // Cancelling with interrupt ends the cache walk at its next isCancelled check.
      cacheTask.cancel(true /*mayInterruptIfRunning*/);
      cacheTask = null;
    }

    // Detach our existing connection.
    if (serviceBound || bindRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }

    // Unregister from receiving notifications from the service
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so they are looked up again after a restart, and the spinner is
    // stopped so the menu is not left spinning.
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancels any track info lookup so its callback does not reach a destroyed activity, and drops
    // the service reference.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    audioService = null;
  }

  //
  // Action bar and menu
  //

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {

    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing is on, the share item always shows in the toolbar with its icon; otherwise it
    // is removed.
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(
          MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when refreshActionNeeded is set. Its reference lets the
    // spinner swap the item's view, and a spinner requested before the menu existed starts now.
    if (refreshActionNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinnerPending) {
        startRefreshSpinner();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onToolbarSwatchReady(final int backgroundColor, final int toolbarBackColor) {
    // -1 means no swatch colour; otherwise the control bar takes the background colour.
    // toolbarBackColor, which may be -1, then recolours the controls through applyToolbarColors.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      final LinearLayout controlsLayout =
        (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(toolbarBackColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private ServiceConnection playbackConnection =
      new ServiceConnection() {

        // Takes the service instance from the binder. If the service already holds a non-empty
        // playlist matching ours, its copy replaces ours, so both share one object with its
        // current index and shuffle order. An empty or missing service playlist is replaced by
        // ours, and a service on an unrelated playlist is left as it is.
        @Override
        public final void onServiceConnected(
            final ComponentName className,
            final IBinder binder) {

          // We've bound to the playback service, cast the IBinder and get the instance
          audioService =
              (AudioService) ((ServiceBinder) binder).service.get();
          serviceBound = true;
          updateSeekBar();
          // Restore the state of the blinker.
          if (isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
          if (playlist != null && audioService != null) {
            final Playlist serviceList =
                audioService.getPlaylist();
            if (serviceList != null &&
                serviceList.size() != 0) {
              if (playlist.matches(serviceList)) {
                playlist = serviceList;
                audioService.retryCount = 0;
                audioService.setShouldResume(false);
                // Update the adapter
                final RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                final PlaylistAdapter playlistAdapter =
                    ((PlaylistAdapter) adapter);
                if (playlistAdapter != null) {
                  playlistAdapter.setPlaylist(serviceList);
                }
              }
            } else {
              // Hand our playlist to the service
              audioService.setPlaylist(playlist);
              audioService.retryCount = 0;
              audioService.setShouldResume(false);
            }
            if (needsRefresh) {
              playTrack(0);
              needsRefresh = false;
            }
          }
          // The icons are refreshed from the saved preferences once the service is known.
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(
            final ComponentName className) {
          // Only the flag is cleared; audioService keeps its reference until onDestroy.
          serviceBound = false;
        }
      };

  private ServiceConnection cacheConnection =
    new ServiceConnection() {
      // Called when the connection with the service is established

      @Override
      public final void onServiceConnected(
          final ComponentName className,
          final IBinder binder) {

        // We've bound to the cache service, cast the IBinder and get the instance.
        cacheService =
          (AudioCacheService) ((ServiceBinder) binder).service.get();
        cacheBound = true;
        cacheService.switchCache("Audio303871_cache.dat");
      }

      // Called when the connection with the service disconnects unexpectedly
      @Override
      public final void onServiceDisconnected(
          final ComponentName className) {
        // Clears cacheBound and cacheManager; cacheService keeps its reference.
        cacheBound = false;
        cacheManager = null;
      }
    };

  // Blinks the current time while playback is paused.
  private BlinkTimer blinker =
      new BlinkTimer(new Runnable() {
    // Each tick flips the time label between visible and invisible. Stopping the timer leaves
    // whichever state the last tick set, which is why the receiver makes the label visible after
    // stop().
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
}
