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
 * Audio player screen. Shows the playlist together with the music controls,
 * binds to the audio service, listens for broadcasts from the audio service,
 * the ringtone service and the playlist manager, and offers the track context
 * menu (ringtones, sharing, track info, cache actions).
 */
public class Audio304541 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * PLAYER_STATE_KEY, LIST_INDEX_KEY and CURRENT_TRACK_KEY are written to the activity's own
     * preferences by savePlaybackState, and LIST_INDEX_KEY is read back by bindPlaylistAdapter.
     * The keys after them go into the instance-state bundle in onSaveInstanceState and are read
     * again in onCreate, so the track info dialog and refresh state survive a recreation.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LAST_ERROR_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Managed-dialog ids passed to showDialog, onCreateDialog and onPrepareDialog. GET_TRACK_INFO
     * is the progress dialog shown while a lookup runs, and SHOW_TRACK_INFO is the dialog that
     * shows the result.
     */
    static final int SHOW_TRACK_INFO = 2;
    static final int GET_TRACK_INFO = 3;
    private static boolean flag = true;
    /**
     * Name of the preferences file that holds the shuffle and repeat modes as enum constant names.
     * It is separate from getPreferences, which holds the list position and track state.
     */
    private static final String PREFS_NAME = "com.teldeto.bharatanenenumoviesong.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Request codes for WRITE_EXTERNAL_STORAGE. Each one also selects the sound type in
     * requestStorageAndApply and onRequestPermissionsResult, and it sits in pendingRequestCode
     * while a request is open, with -1 meaning none.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen; onActivityResult matches it to
     * resume a parked ringtone request.
     */
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;
    /**
     * Shared by all instances of this screen; isParentReachable asks it with this activity and a
     * fixed style name.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Texts for the Track Info dialog. showTrackInfo fills them, onPrepareDialog copies them into
     * the views, and the bundle keeps them across recreation. showTrackInfo sets artist, album and
     * year to empty strings, so those rows are hidden for lookups made there.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. The context menu sets it before
     * showDialog(GET_TRACK_INFO); it is cleared when a result arrives, on cancel and on failure,
     * and it is saved in the bundle so that a recreated activity starts the lookup again.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy both cancel it
     * and set it to null.
     */
    TrackInfoLoader trackInfoLoader;
    /** The URI of the last stream whose track info was requested. */
    volatile String lastErrorHtml;
    /** The toolbar swatch color applied to the music controls. */
    private int toolbarSwatchColor;
    /** Reference to the audio service while bound. */
    private AudioService audioService;
    /** The text shown in the track title of the music controls. */
    private String statusText;
    /** Receiver for broadcasts from the audio service. */
    private AudioServiceReceiver audioServiceReceiver;
    /** Reference to the cache service while bound. */
    private AudioCacheService cacheService;
    /** Receiver for results of the SetRingtoneService. */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Receiver for status broadcasts from the playlist manager. */
    private PlaylistManagerReceiver playlistReceiver;
    /** The background task that reconciles cache states with the playlist. */
    private CacheStatusTask cacheStatusTask;
    /** The content view of the Track Info dialog. */
    private View trackInfoView;
    /** The last known scroll position of the Track Info dialog. */
    int trackInfoScrollY;
    /** Whether the Track Info dialog is showing. */
    boolean showingTrackInfo;
    /** Whether to start the first track once the playlist has been bound. */
    private boolean playlistRefreshPending;
    /** Whether the playlist has to be expanded by the playlist manager. */
    private boolean playlistExpandable;
    /** Whether to start the refresh progress once the menu item is available. */
    private boolean refreshProgressActive;
    /** Whether the options menu shows the refresh action. */
    private boolean needRefreshAction;
    /** Whether the instance is being retained across a configuration change. */
    private boolean retainingInstance;
    /**
     * Created in onCreate. Several handlers call getAdapter on it without a null check, so they
     * rely on onCreate having already run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private CacheManager cacheManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet set; onCreate replaces it with the fallback color, which the share text
     * passes to AppDisplay.getName.
     */
    int defaultColor = -1;
    /** The request code of the pending permission request. */
    private int pendingRequestCode = -1;
    /** The request argument of the pending permission request. */
    private int pendingRequestArg = -1;
    /** The player type read from the podcast preferences. */
    private PlayerType playerType = PlayerType.STREAM;
    /** Reused toast, so that rapid messages replace each other. */
    private Toast toast = null;
    /**
     * Initial colors until applyTheme replaces both from the toolbar theme or from the swatch text
     * color.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
     * onStop. serviceBinding marks a bindService call whose connection has not arrived yet, so a
     * second call is not sent.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the row context menu items and the share action. Each is checked both when the
     * menu is built and again when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean cacheServiceBound = false;
    /**
     * Flipped on each blink tick; true means the next tick makes the current time visible again.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * the dialog work in showTrackInfo and in onPrepareDialog goes through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Connection to the audio service. Its connect callback reconciles this screen's list with the
     * service's list before redrawing the indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder that holds the service; the cast
            // assumes that the bound service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // The seek bar is refreshed before the list reconciliation below, so it is judged
            // against the list the service held when it connected.
            updateSeekBar();
            // A service paused on this playlist makes the current time blink. The Preparing,
            // Playing and Stopped broadcasts stop the blinking again.
            if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Three outcomes: a service without a list, or with an empty one, gets this screen's
            // list; a service whose list matches this one keeps it, and this screen adopts the
            // service's instance; any other list is left alone so that playback started elsewhere
            // is not replaced. In the first two cases the retry count and the resume flag are
            // reset.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setShouldResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Adopting the service's object means later index, shuffle and repeat changes
                    // made on either side act on one shared list, and the adapter is pointed at it
                    // too.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setShouldResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                if (playlistRefreshPending) {
                    playTrackAt(0);
                    playlistRefreshPending = false;
                }
            }
            // Indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Each connection switches the cache service to this screen's cache file, so cache
            // lookups made for this screen use that file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio304541_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheManager = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible, so a paused position
     * blinks. The Preparing, Playing and Stopped broadcasts stop it and force the label visible
     * again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second. It posts itself again only while isPlaying is
     * true, so a pause or a stop ends the loop; updateSeekBar and the Playing broadcast start it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int millis = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar then also receives -1, which
                    // ProgressBar clamps to its minimum of 0, and the label shows 0:00.
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        setCurrentTimeText(TimeFormatter.format(millis));
                    } else {
                        seekBar.setProgress(millis);
                        setCurrentTimeText("0:00");
                    }
                    // Uses the seek bar's own message queue, so the next tick runs on the main
                    // thread one second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * This builds the share and now-playing text. Non-empty artist, album and year are appended in
     * brackets, separated by commas. For example, title "T", artist "A", album "B" and year "C"
     * give "T (A, B, C)", and title "T" with only year "C" gives "T (C)". A link item adds its URI
     * after a space. Without a title the URI alone is used, or an empty text. A non-empty text is
     * formatted through listening_to; an empty one is returned as is.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            nowPlayingText = audioItem.title;
            // With no title, the URI stands alone, and the artist, album and year are not used at
            // all.
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText += " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.showsUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.url;
                } else {
                    nowPlayingText = "";
                }
            }
        }
        // Wrapping through the listening_to format string happens once, at the end, so both the
        // title branch and the URI branch share it.
        if (nowPlayingText.length() > 0) {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        }
        return nowPlayingText;
    }

    /**
     * Runs a ringtone, notification or alarm request once WRITE_EXTERNAL_STORAGE is held. The type
     * and row are first parked in the pending fields because the rationale dialog and the
     * permission result arrive later in other callbacks. If the permission is already held, the
     * sound is applied at once and the pending fields go back to -1; otherwise the system request
     * is made directly or after the user confirms a rationale, and onRequestPermissionsResult
     * finishes the work. Declining or cancelling the rationale clears the request.
     */
    private void requestStorageAndApply(int type, final int index) {
        pendingRequestCode = type;
        pendingRequestArg = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(
                        R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field, which still holds type
                                // unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio304541.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // A type outside the three codes applies nothing but still clears the pending request.
            switch (type) {
                case REQUEST_EXTERNAL_STORAGE_RINGTONE:
                    applyAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
                    applyAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_EXTERNAL_STORAGE_ALARM:
                    applyAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file. The maximum age
     * is given in milliseconds: onCreate passes 0 while a track info dialog is being restored and
     * 24 * 60 * 60 * 1000 = 86,400,000 (one day) otherwise, and onRestart passes one day when the
     * status is SAVED. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void requestPlaylistLoad(long maximumAge) {
        Intent intent = new Intent(
                "com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.action.LOAD",
                null,
                Audio304541.this,
                Audio304541_PlaylistManager.class);
        intent.putExtra(
                "com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME",
                "Audio304541_playlist.json");
        intent.putExtra(
                "com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maximumAge);
        startService(intent);
    }

    /**
     * Dismisses the 'getting track info' dialog, then presents a dialog with
     * the Track Info.
     *
     * @param audioItem
     *            the audio item for which to display track info
     * @param result
     *            the result of the track info search
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo result) {
        // Clearing the loader and the pending item first keeps onSaveInstanceState from saving a
        // lookup that has already finished. The dialog work is posted to uiHandler so it runs on
        // the main thread whichever thread calls this method.
        trackInfoLoader = null;
        pendingInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO);
                    // No result, or the shared empty result, shows only the item title and leaves
                    // the stream status row empty, which hides that row. The check against
                    // StreamInfo.empty() compares references, not contents.
                    if (result == null || result == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String title = result.getTitle();
                        String newline = System.getProperty("line.separator");
                        // A non-empty stream title goes under the item title after a blank line;
                        // for example "Song" with stream title "Live" gives "Song", an empty line,
                        // then "Live".
                        if (title.length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + title;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines, each from a format string resource: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        trackInfoShoutcast =
                                (result.online != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + newline
                                        + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)
                                        + newline
                                        + getString(R.string.metadata_peak_listeners,
                                        result.peakListeners)
                                        + newline
                                        + getString(R.string.metadata_max_listeners,
                                        result.maxListeners)
                                        + newline
                                        + getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog always opens scrolled to the top; only a restored dialog uses a
                    // saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    isNewErrorHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Scrolls the Track Info dialog back to the top.
     */
    void updateTrackInfoView() {
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            ((ScrollView) trackInfoView.findViewById(R.id.scrollview)).scrollTo(0, 0);
        }
    }

    /**
     * Sets the playlist mode.
     *
     * @param mode
     *            the new mode
     * @param message
     *            the toast message to post
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The local list and the service's list are updated separately because they can be
        // different objects. When they are one object, or hasSameOrder reports the same order, the
        // service list is not shuffled a second time, so both show one order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator, the options menu check marks and the stored preference all follow the new
        // mode. commit writes the change to disk before returning.
        updateShuffleIndicator(mode);
        supportInvalidateOptionsMenu();
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and change the mode silently; the shuffle button passes a
        // message, which appears as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Configures the shuffle indicator on the main screen.
     *
     * @param mode
     *            the current shuffle setting
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE only recolors, keeping the drawable the button already has; the other modes
            // reset the shuffle icon and use the inactive color.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat mode indicator (button).
     *
     * @param mode
     *            the repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon
            // and differ in color.
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(
                            this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param mode
     *            the mode
     * @param message
     *            the toast message to show
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through setRepeatMode and the local list through its field, so
        // both are updated even when they are different objects.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        supportInvalidateOptionsMenu();
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a yes-or-no dialog asking the user to confirm something.
     *
     * @param message
     *            the message to display
     * @param callback
     *            the callback for Yes and No
     * @param cancelListener
     *            the callback for when the dialog is canceled
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). A back press or outside touch goes to the cancel
        // listener instead, so callers reset their state in both places.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes, callback)
                .setNegativeButton(android.R.string.no, callback)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Updates the play and pause buttons based on whether music is playing.
     *
     * @param playing
     *            whether the audio service is playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service is playing this screen's list; if another list
        // plays, the play button stays visible here. When both views exist, exactly one of play
        // and pause is visible.
        boolean playlistPlaying = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks whether the given stream URI differs from the last one recorded in
     * <code>lastErrorHtml</code>.
     *
     * @param uri
     *            the URI to test
     * @return <code>true</code> if it is not null and differs,
     *         <code>false</code> if not
     */
    private boolean isNewErrorHtml(String uri) {
        boolean isNew = false;
        if (uri != null) {
            if (!uri.equals(lastErrorHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Returns the localized string describing this sound type.
     *
     * @param type
     *            the type
     * @return the matching string
     */
    private String getSoundTypeLabel(int type) {
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are accepted; any other value throws, so
                // callers must pass a type that came from one of those constants.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Asks the user to grant the WRITE_SETTINGS permission and remembers the
     * pending request.
     *
     * @param requestType 1 for ringtone, 2 for notification, 3 for alarm
     */
    private void requestWriteSettings(final int requestType, final int index) {
        // The request is parked so that onActivityResult can resume it after the user returns from
        // the settings screen. The intent opens the system write-settings page for this app's own
        // package.
        pendingRequestCode = requestType;
        pendingRequestArg = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:"
                                + "com.teldeto.bharatanenenumoviesong"));
                        // Returning from that page calls onActivityResult with
                        // REQUEST_WRITE_SYSTEM_SETTINGS, which checks canWriteSettings again
                        // rather than using the result code.
                        startActivityForResult(intent,
                                REQUEST_WRITE_SYSTEM_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * Hands the loaded playlist to the audio service. When the service already
     * plays the same list, its current track and player state are carried
     * over.
     *
     * @param loadedPlaylist
     *            the playlist that has just been loaded
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without an audio service reference or a loaded list. When the service
        // has no list at all, the loaded list is handed over as is.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refresh();
                // When the service still holds this screen's current list, the loaded list
                // replaces it directly. Otherwise the service list must match the loaded one, or
                // the method returns and leaves the service untouched, so playback of a different
                // list goes on.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if the item at that index is the
                    // service's current item. Otherwise the current item is searched in the loaded
                    // list, first as an item and then by URL. For example, a service on index 4
                    // whose current item sits at index 2 in the loaded list moves the loaded
                    // list's current index to 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves the loaded list's
                    // current index as it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service already holds a
                // list, so the loaded list reports the same Playing, Paused or Stopped state.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // From here on the service plays from the loaded list object, and its retry counter
            // starts again from 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Displays <code>message</code> in a toast. Only one toast is reused.
     *
     * @param message
     *            the message to display
     */
    private void showToast(String message) {
        // A single Toast is reused, so a new message replaces the one on screen instead of queuing
        // behind it. Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies <code>color</code> to the control icons and texts. The shuffle
     * and repeat indicators use a separate inactive color.
     *
     * @param color
     *            the color to use, or -1 to take it from the toolbar theme
     */
    private void applyTheme(int color) {
        // -1 comes from onCreate and means use the toolbar theme's active color;
        // onToolbarSwatchReady passes the swatch text color instead. If the theme attribute
        // resolves to 0, the active color keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeIconColor = ThemeUtils.getActiveColor(
                        ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeIconColor = color;
        }
        // The inactive color starts equal to the active one and is then derived from it through
        // the toolbar theme. Shuffle and repeat begin with the inactive color; their indicator
        // methods later switch them to the active color when the mode is on.
        inactiveIconColor = activeIconColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeIconColor);
        }
        ImageView playImageButton = (ImageView) findViewById(R.id.play);
        if (playImageButton != null) {
            playImageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageButton = (ImageView) findViewById(R.id.pause);
        if (pauseImageButton != null) {
            pauseImageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }
        TextView currentSeek = (TextView) findViewById(R.id.time_current);
        if (currentSeek != null) {
            currentSeek.setTextColor(activeIconColor);
        }
        ImageView prevImageButton = (ImageView) findViewById(R.id.prev);
        if (prevImageButton != null) {
            prevImageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageButton = (ImageView) findViewById(R.id.next);
        if (nextImageButton != null) {
            nextImageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            shuffleImageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageButton != null) {
            repeatImageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView duration = (TextView) findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(activeIconColor);
        }
    }

    /**
     * Starts a service to set the ringtone or similar sound from the item at
     * <code>index</code>.
     *
     * @param index
     *            the index of the sound to set
     * @param type
     *            the type of sound to set: 1 for a ringtone, 2 for a
     *            notification sound, 4 for an alarm
     */
    private void applyAsSound(int index, int type) {
        String soundTypeLabel = "";
        boolean canBuild = true;
        // Three checks run before the service starts: external storage must be mounted, the item
        // must not be a live stream, and a ringtone needs a phone radio. Each failure shows a long
        // toast and skips the service.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            canBuild = false;
            soundTypeLabel = getSoundTypeLabel(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    soundTypeLabel), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        canBuild = false;
                        soundTypeLabel = getSoundTypeLabel(type);
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, soundTypeLabel), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneService() && RingtoneManager.TYPE_RINGTONE == type) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        canBuild = false;
                    }
                    if (canBuild) {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type; its outcome comes back as a broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.teldeto.bharatanenenumoviesong.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra(
                                "com.teldeto.bharatanenenumoviesong.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.teldeto.bharatanenenumoviesong.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Updates the total play time indicator to the provided string.
     *
     * @param timeText
     *            the string to display
     */
    private void setTotalTimeText(String timeText) {
        // The view is looked up once and cached; onStop clears titleView and seekBar but not this
        // cache.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Plays the track at <code>index</code> in the active playlist.
     *
     * @param index
     *            the index of a track to play
     */
    private void playTrackAt(int index) {
        // The index is set on the local list first, so that the service, which is handed this
        // list, starts on that row. Nothing is sent unless the adapter has an item at the index
        // and the service reference is set.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setShouldResume(false);
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null,
                        Audio304541.this, audioService.getClass());
                intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar write the service's
                // now-playing text into it again.
                titleView = null;
                // When the service is not bound yet, the play intent is reused for binding.
                // serviceBinding is set so that onStart does not issue a second bindService call.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Updates the current play time indicator to the provided string.
     *
     * @param timeText
     *            the string to display
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Builds the event name from the activity type: "Audio" lowercased plus "_event" gives
     * "audio_event".
     */
    private static String getAnalyticsEventName() {
        String activityType = "Audio";
        String action = activityType.toLowerCase();
        action += "_event";
        return action;
    }

    /**
     * Updates the "status" text message to <code>statusText</code>.
     *
     * @param statusText
     *            the string to display
     */
    private void setTitleText(String statusText) {
        // statusText is stored even when no view exists yet, so onSaveInstanceState and the
        // Stopped handling can compare against the last requested text.
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Starts the playlist manager to expand the playlist from the track
     * string-array resources, and shows the refresh progress.
     */
    private void expandPlaylist() {
        // A playlist built only from the path, the current shuffle and repeat modes and this
        // activity's class name is handed to the manager through setLoadedPlaylist; the intent
        // then names the four string-array resources it is filled from.
        Intent intent = new Intent(
                "com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio304541_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio304541/playlist_786847_702461_304541";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio304541_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra(
                "com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio304541_track_files);
        intent.putExtra(
                "com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio304541_track_titles);
        intent.putExtra(
                "com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio304541_track_descriptions);
        intent.putExtra(
                "com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio304541_track_types);
        intent.putExtra(
                "com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME",
                "Audio304541_playlist.json");
        intent.putExtra(
                "com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The FILENAME extra names the same file that requestPlaylistLoad reads.
        // PlaylistManagerReceiver ends the progress shown next on PLAYLIST_EXPANDED and on an
        // ERROR whose status is ERROR_EXPANDING.
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds the playlist adapter to the recycler view and restores the saved
     * list position.
     */
    void bindPlaylistAdapter() {
        // The adapter is created once; later calls only give it the new list, so the view keeps
        // one adapter across reloads.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio304541));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // The saved row comes from savePlaybackState; with nothing saved the list starts at
            // row 0.
            SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
            if (savedState != null) {
                int savedListIndex = savedState.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedListIndex);
                }
            }
            if (playlistRefreshPending && playlist != null && audioService != null) {
                boolean playlistIsTheSamePlaylist = playlist.matches(
                        audioService.getPlaylist());
                if ((audioService.isStopped())
                        || (audioService.isPaused() && !playlistIsTheSamePlaylist)) {
                    playTrackAt(0);
                }
                playlistRefreshPending = false;
            }
        }
    }

    /**
     * Gets the prevailing repeat mode.
     *
     * @return the stored repeat mode, or the one of the playlist or the
     *         service, or OFF
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name decides: getString falls back to OFF's name, and valueOf returns the
        // matching constant or throws IllegalArgumentException when the stored name is not a
        // RepeatMode constant.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings
                    .getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Gets the prevailing playlist shuffle mode.
     *
     * @return the stored shuffle mode, or the one of the playlist or the
     *         service, or SEQUENTIAL
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same rule as the repeat mode: the stored name, defaulting to SEQUENTIAL, goes through
        // valueOf, which throws for a name that is not a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings
                    .getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the list position, the player state and the current track index.
     */
    private void savePlaybackState() {
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and 0 is
        // stored then. playlist.playbackState must be non-null for name().
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    // Without a playlist only the list position is written.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns whether the playlist on this screen is the one currently loaded
     * in the audio service.
     *
     * @return <code>true</code> if the playlist is playing,
     *         <code>false</code> otherwise
     */
    private boolean isPlaylistPlaying() {
        // Answers whether the service holds a list matching this one, not whether audio is
        // sounding; a paused or stopped service on this list still counts.
        boolean same = false;
        if (audioService != null && playlist != null) {
            same = playlist.matches(audioService.getPlaylist());
        }
        return same;
    }

    /**
     * Determines whether WRITE_SETTINGS has been granted.
     *
     * @return <code>true</code> if permission has been granted or does not need
     *         granted
     */
    private boolean canWriteSettings() {
        boolean can = true;
        // Below API level M the permission needs no runtime grant, so true is returned without a
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Finds out whether the device has a phone service.
     *
     * @return true if the device has a phone service
     */
    private boolean hasPhoneService() {
        // Without a telephony service object the device counts as having a phone; only
        // PHONE_TYPE_NONE counts as none, which hides the ringtone item and blocks setting a
        // ringtone.
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }

    /**
     * Shows the refresh progress. If there is no refresh menu item yet,
     * remembers to start the progress once it arrives.
     */
    private void showRefreshProgress() {
        // The menu item exists only after onCreateOptionsMenu. Until then the request is
        // remembered in refreshProgressActive, and onCreateOptionsMenu calls back here. Setting
        // the action view replaces the refresh icon with the indeterminate_progress layout.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.indeterminate_progress);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }

    /**
     * Returns the refresh menu item to its default state.
     */
    void hideRefreshProgress() {
        // The pending flag is cleared as well, so a menu rebuilt later does not start the progress
        // again.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressActive = false;
    }

    /**
     * Updates the <code>SeekBar</code>.
     */
    private void updateSeekBar() {
        // The bar is looked up on every call because onStop clears the field. It is enabled only
        // when the service plays this screen's list; otherwise it is disabled and left as it is.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Duration and position are read only once the service reports prepared; before
                // that the bar is set to 0 with its old maximum. A duration of -1 shows 0:00 as
                // the total.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int millis = audioService.getCurrentPosition();
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        setCurrentTimeText(TimeFormatter.format(millis));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    millis = audioService.getDuration();
                    if (millis != -1) {
                        setTotalTimeText(TimeFormatter.format(millis));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second updater only while audio is actually playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. Only user drags count; dragging moves the
                // service only while this list is loaded there, but the time label follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist to its file.
     */
    private void savePlaylist() {
        // The intent carries only the file name; the list itself is passed to the manager through
        // setLoadedPlaylist just before the service starts.
        Intent intent = new Intent(
                "com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.action.SAVE",
                null,
                Audio304541.this,
                Audio304541_PlaylistManager.class);
        intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME",
                "Audio304541_playlist.json");
        Audio304541_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Plays the track at the clicked position in the playlist.
     */
    @Override
    public void onTrackClick(int index) {
        // Negative positions, such as -1, are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each item's group id picks the action in
     * onContextItemSelected (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and its item id
     * is the row index. The info item is added only when the row has an item, and the ringtone
     * item also needs a phone radio.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio304541_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether a parent screen can be reached from this one, passing a
     * fixed style name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings page, a request that is still parked with both values set
        // resumes through the storage step; if the permission is still missing, the request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStorageAndApply(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this screen's list to the service before starting it at the list's
            // current index, so it takes over from any other list the service held.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    final String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this,
                            audioService.getClass());
                    // Falls back to index 0 when there is no list.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final String action = audioService.getPauseAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final String action = audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service; otherwise
                // only the local current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlaylistPlaying()) {
                    final String action = audioService.getPrevAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio304541.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    final String action = audioService.getNextAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio304541.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, and each change shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean treated = false;
        // The item id carries the track index and the group id selects the action;
        // onTrackContextMenu adds its items this way. An id of -1 goes to super. Groups 11 to
        // 19 follow the same index rule.
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Each sound action first needs WRITE_SETTINGS. Without it the user is sent to the
                // system page and the request waits in the pending fields; with it the storage
                // permission step follows.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndApply(REQUEST_EXTERNAL_STORAGE_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_EXTERNAL_STORAGE_RINGTONE, index);
                        }
                    }
                    treated = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndApply(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, index);
                        }
                    }
                    treated = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndApply(REQUEST_EXTERNAL_STORAGE_ALARM, index);
                        } else {
                            requestWriteSettings(REQUEST_EXTERNAL_STORAGE_ALARM, index);
                        }
                    }
                    treated = true;
                    break;
                // Share sends the row's now-playing text as a plain-text ACTION_SEND intent. A
                // missing item or playlist shows a toast instead of sending.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String toShare = nowPlayingText(audioItem);
                                // An item with neither title nor URL gives empty text, so the app
                                // name is shared in its place.
                                if (toShare.length() == 0) {
                                    toShare = getString(R.string.listening_to,
                                            AppDisplay.getName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    treated = true;
                    break;
                // Records the item and opens the progress dialog; onPrepareDialog then starts the
                // lookup for it.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO);
                        }
                    }
                    treated = true;
                    break;
                // Groups 11 and 12 download a downloadable item that is not a live stream, through
                // the bound cache service when there is one and through a DOWNLOAD intent
                // otherwise. Group 11 asks for autoplay, and the last startDownload argument
                // mirrors the AUTOPLAY extra.
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.trackType.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.url, false, true);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.teldeto.bharatanenenumoviesong.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.teldeto.bharatanenenumoviesong.extra.FROM_URI",
                                                audioItem.url);
                                        downloadIntent.putExtra(
                                                "com.teldeto.bharatanenenumoviesong.extra.AUTOPLAY",
                                                true);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    treated = true;
                    break;
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.trackType.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.url, false, false);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.teldeto.bharatanenenumoviesong.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.teldeto.bharatanenenumoviesong.extra.FROM_URI",
                                                audioItem.url);
                                        downloadIntent.putExtra(
                                                "com.teldeto.bharatanenenumoviesong.extra.AUTOPLAY",
                                                false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    treated = true;
                    break;
                // Cancelling works only through a bound cache service; without one nothing is
                // sent.
                case 13:
                    // Cancel download
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    treated = true;
                    break;
                // Groups 14 and 15 both play the row.
                case 15:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    treated = true;
                    break;
                case 14:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    treated = true;
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service plays; other rows are ignored.
                case 16:
                    // Pause the current track
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.matches(
                                audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setShouldResume(false);
                            final String action = audioService.getPauseAction();
                            startService(new Intent(action, null, this, audioService.getClass()));
                        }
                    }
                    treated = true;
                    break;
                case 17:
                    // Stop the current track
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.matches(
                                audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setShouldResume(false);
                            final String action = audioService.getStopAction();
                            startService(new Intent(action, null, this, audioService.getClass()));
                        }
                    }
                    treated = true;
                    break;
                // The current track of the playing list is sought back to 0 and the rows are
                // redrawn. For any row, the cached size is set to 0 when the cache service is
                // bound, which also triggers a redraw.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setShouldResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUrl(index), 0);
                            }
                            updateList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUrl(index), 0);
                                updateList = true;
                            }
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    treated = true;
                    break;
                // Deletion goes to the bound cache service or, without one, to a DELETE intent
                // carrying the item's URL.
                case 19:
                    // Delete downloaded copy
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.teldeto.bharatanenenumoviesong.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI",
                                        audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    treated = true;
                    break;
                default:
                    treated = super.onContextItemSelected(item);
                    break;
            }
        } else {
            treated = super.onContextItemSelected(item);
        }
        return treated;
    }

    /**
     * Sets up the music controls and the playlist view, restores the saved
     * track info state and loads or builds the playlist.
     *
     * @param savedInstanceState
     *            the saved instance state, or <code>null</code>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio304541_activity_title);
        // The controls layout is inflated into the stub. setInflatedId(NO_ID) keeps the inflated
        // layout's own root id instead of giving it the stub's id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // All six control buttons send their clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it skips a full relayout for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppDisplay.getFallbackColor(this);
        }
        boolean showTrackInfo = false;
        // Restores the dialog and refresh state from before a recreation. A saved pending item
        // means a lookup was still running, and that choice forces a playlist load with maximum
        // age 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean(SHOWING_TRACK_INFO_KEY);
            lastErrorHtml = savedInstanceState.getString(LAST_ERROR_HTML_KEY);
            pendingInfoItem = savedInstanceState
                    .getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState
                    .getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshProgressActive = savedInstanceState
                    .getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        // When the manager is not busy, an expandable list is loaded from its saved file and gets
        // the refresh menu action; a list that cannot be expanded is built straight from the
        // resources and bound at once.
        playlistRefreshPending = false;
        if (!Audio304541_PlaylistManager.isLoading(this)) {
            boolean requestPlaylist = false;
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio304541_track_types, R.array.Audio304541_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (showingTrackInfo || showTrackInfo) {
                    requestPlaylist = true;
                    // With a track info dialog restoring, a maximum age of 0 is passed; otherwise
                    // one day, 86,400,000 ms.
                    requestPlaylistLoad(0);
                } else {
                    requestPlaylist = true;
                    requestPlaylistLoad(24 * 60 * 60 * 1000);
                }
            }
            if (!requestPlaylist) {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio304541/playlist_786847_702461_304541";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.loadFromResources(this,
                        R.array.Audio304541_track_files,
                        R.array.Audio304541_track_titles,
                        R.array.Audio304541_track_descriptions,
                        R.array.Audio304541_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                bindPlaylistAdapter();
            }
        } else {
            // While the manager is already loading, the expandable flag is computed again only on
            // a fresh start, because a recreation restored it from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio304541_track_types, R.array.Audio304541_track_files);
            }
            // Move the progress indicator over to the Refresh menu item
            if (Audio304541_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colors first come from the toolbar theme; onToolbarSwatchReady may replace them later.
        applyTheme(-1);
    }

    /**
     * Creates the managed Track Info and Getting Track Info dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Cancelling the progress dialog stops the lookup and removes the dialog, so the next
            // showDialog builds and prepares a new one.
            case GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingInfoItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });
                break;
            case SHOW_TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog fills it,
                // updateTrackInfoView scrolls it and onSaveInstanceState reads its scroll
                // position. OK and cancel both clear showingTrackInfo, so a later recreation does
                // not reopen the dialog.
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                dialog = builder
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only when the refresh action is shown; a refresh started before
        // the menu existed moves its progress onto the item here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the service reference is dropped together with the
        // activity.
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    /**
     * Handles menu selections from the action bar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position first, then rebuilds the list from the resources
            // through the manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The share text prefers the service's now-playing text, skipping the no_track text,
            // and adds the item's URL for link items. Without a prepared service, the local
            // current item is described; if that still gives nothing, the app name is used.
            case R.id.share:
                String toShare = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        toShare = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.showsUrl()) {
                            if (toShare.length() > 0) {
                                toShare += " ";
                            }
                            toShare += audioItem.url;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            toShare = nowPlayingText(audioItem);
                        }
                    }
                }
                if (toShare.length() == 0) {
                    toShare = getString(R.string.listening_to,
                            AppDisplay.getName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle submenu choices leave handled false, so the item also goes to super.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices need a playlist; without one, the item falls through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Stop from the menu goes to the service whichever list it plays; pause and stop from
            // the row menu are limited to the current row.
            case R.id.stop:
                if (audioService != null) {
                    final String action = audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and track state are saved on every pause, so that bindPlaylistAdapter
        // can scroll back to them.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, so a reused dialog still shows the current track info fields.
        if (id == SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, stream status and description each have a heading, a
                // divider and a text view; an empty or null value hides all three.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable so that it runs after
                        // layout, when the content has a height to scroll within; trackInfoScrollY
                        // is 0 for new dialogs and the saved value after a recreation.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO) {
            // This starts the lookup for pendingInfoItem. Every path ends in dialog 2, or in
            // removeDialog with a toast, so the progress dialog never stays open without a task
            // behind it.
            if (pendingInfoItem != null) {
                final AudioItem item = pendingInfoItem;
                // Live streams are queried only when their URL differs from lastErrorHtml; a
                // repeated URL shows the basic info at once.
                if (item.trackType.isLiveStream()) {
                    if (isNewErrorHtml(item.url)) {
                        pendingInfoItem = item;
                        MetadataTask.ResultListener metadataHandler = new Audio304541_StreamInfoListener(this, item);
                        trackInfoLoader = new MetadataTask(metadataHandler);
                        ((MetadataTask) trackInfoLoader).execute(new String[] { item.url });
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Other tracks are read from the app's assets or by URL. An asset path gets
                    // the playlist folder in front; for example url "a.mp3" with folder "tracks"
                    // opens "tracks/a.mp3".
                    pendingInfoItem = item;
                    TrackInfoListener metadataHandler = new Audio304541_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        trackInfoLoader = new AssetInfoTask(metadataHandler);
                        String trackUri = item.url;
                        try {
                            String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                trackUri = audioFolder + "/" + trackUri;
                            }
                            ((AssetInfoTask) trackInfoLoader).execute(getAssets()
                                    .openFd(trackUri));
                        } catch (IOException e) {
                            // If opening the asset fails, the request is cleared so it is not
                            // saved. The progress dialog is removed on the UI thread and the info
                            // dialog shows the title and description.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio304541_ShowBasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        trackInfoLoader = new FileInfoTask(metadataHandler);
                        ((FileInfoTask) trackInfoLoader).execute(
                                new String[] { item.url });
                    }
                }
            } else {
                // With no pending item, the unavailable notice is posted instead of starting a
                // task.
                if (uiHandler != null) {
                    uiHandler.post(new Audio304541_TrackInfoUnavailable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks follow the stored modes each time the menu is shown; setPlaylistMode and
        // setRepeatMode invalidate the menu to bring this about.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleMenuSubItem = shuffleMenu
                        .findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleMenuSubItem != null) {
                    shuffleMenuSubItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuButtonId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuButtonId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuButtonId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuButtonId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeSubItem = repeatModeMenu.findItem(menuButtonId);
                if (repeatModeSubItem != null) {
                    repeatModeSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles permission requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The sound type comes from the request code and the row from pendingRequestArg; a denial
        // or an empty result applies nothing. The pending request is cleared in every case,
        // including codes passed to super.
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Refreshes the ads and reloads or re-expands an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed: an EXPANDED status rebuilds it from the resources,
        // and a SAVED status reloads the file with a one-day maximum age. Ads are refreshed under
        // the same condition.
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio304541_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the displayed track info.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A running lookup is saved as its item so that onCreate can start it again; the dialog
        // scroll position is read from the live view only while the dialog shows.
        if (pendingInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingInfoItem);
        }
        outState.putString(LAST_ERROR_HTML_KEY, lastErrorHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshProgressActive);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from the podcast preferences each time the screen becomes
        // visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding keeps a second bindService call from going out before the first
        // connection arrives. onStop clears both flags when it unbinds.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent(
                        "com.teldeto.bharatanenenumoviesong.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field back to null, so each start has exactly one matching stop.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter(
                    "com.teldeto.bharatanenenumoviesong.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.teldeto.bharatanenenumoviesong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.teldeto.bharatanenenumoviesong.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.teldeto.bharatanenenumoviesong.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.teldeto.bharatanenenumoviesong.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.teldeto.bharatanenenumoviesong.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.teldeto.bharatanenenumoviesong.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter(
                    "com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistManagerIntentFilter);
            }
        }
        // If the service is not yet known, the bar is disabled until onServiceConnected calls
        // updateSeekBar.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, unbinds from the audio service,
     * unregisters the receivers and clears the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on every stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audio304541_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // A completed or still pending connection is unbound. Both binding flags are reset so the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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
        // The cached views are dropped so that updateSeekBar and setTitleText look them up again
        // after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch, which keeps the current background; the text color is applied to the
        // controls either way, and applyTheme treats -1 as a request to use the theme.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives results of the ringtone service; no action is taken on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.teldeto.bharatanenenumoviesong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.teldeto.bharatanenenumoviesong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Acts on status changes from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // A loaded list replaces this screen's list and takes the stored shuffle and repeat
            // modes over whatever it carried, then is synced with the service, bound to the
            // adapter and saved back.
            if ("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the swap: true when the service has no list or one matching the old
                // list, so the service then follows this screen to the new list.
                boolean wasPlaylistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio304541_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (wasPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        // A service paused on this list makes the current time blink, as it does
                        // on connect.
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list can be loaded, the list is expanded from the resources
                // instead.
                expandPlaylist();
            } else if ("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, but without saving it back or refreshing the
                // seek bar; the refresh progress ends afterwards whether or not a list arrived.
                boolean wasPlaylistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio304541_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the cache service; takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist on a background thread and brings each cached entry into line with the
     * file system and the service. Downloaded flags are cleared unless the keepFiles preference is
     * on and the file exists, queued items start downloading when the startQueued preference is
     * on, and PLAYING or STREAMING marks become STOPPED on rows that are not the current track of
     * this list. The current track then gets STREAMING, PLAYING or PAUSED from the service, and
     * onPostExecute redraws the rows when anything changed.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio304541 audio;

        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean cacheUpdated = false;
            if (audio.playlist != null && audio.cacheService != null) {
                boolean keepFiles = CachePrefs.cacheOnWiFiOnly();
                boolean startQueued = CachePrefs.loadAllOnWiFi();
                if (audio.audioService != null) {
                    boolean isActive = audio.playlist.matches(
                            audio.audioService.getPlaylist());
                    // When another list is playing, isActive is false, and that alone marks every
                    // row as not current.
                    AudioItem current = isActive ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = audio.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Cancellation is checked once per row, so onStop's cancel(true) ends the
                        // walk between rows.
                        if (isCancelled()) {
                            break;
                        } else {
                            AudioItem audioItem = audio.playlist.getItem(i);
                            if (audioItem != null) {
                                String audioUri = audioItem.url;
                                boolean isCurrent = audioItem.isSameAs(current);
                                if (audio.cacheService.contains(audioUri)) {
                                    CacheItem cacheItem = audio.cacheService.getItem(audioUri);
                                    if (cacheItem.downloaded) {
                                        // Keep the flag only while the cached file exists
                                        boolean keepItem = keepFiles && audio.cacheService != null
                                                && audioUri != null && audioUri.length() > 0
                                                && new File(audio.cacheService.getPath(audioUri))
                                                .exists();
                                        if (!keepItem) {
                                            audio.cacheService.setDownloaded(audioUri, false);
                                            cacheUpdated = true;
                                        }
                                    }
                                    CacheItem.CacheState status = cacheItem.state;
                                    // Queued items start only when startQueued is set, and only
                                    // for downloadable items that are not live streams.
                                    if (startQueued && status == CacheItem.CacheState.QUEUED) {
                                        if (audioItem.isDownloadable()) {
                                            if (!audioItem.trackType.isLiveStream()) {
                                                audio.cacheService.startDownload(audioItem.url, false,
                                                        false);
                                            }
                                        }
                                    } else if (status == CacheItem.CacheState.PLAYING
                                            || status == CacheItem.CacheState.STREAMING) {
                                        // A row marked PLAYING or STREAMING loses that mark unless
                                        // it is the current track of the list the service holds.
                                        if (!isActive || !isCurrent) {
                                            audio.cacheService
                                                    .setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                            cacheUpdated = true;
                                        }
                                    }
                                }
                                if (isActive) {
                                    if (isCurrent) {
                                        if (audio.audioService.isPlaying()) {
                                            if (audio.audioService.isStreaming()) {
                                                audio.cacheService
                                                        .setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                                cacheUpdated = true;
                                            } else {
                                                audio.cacheService
                                                        .setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                                cacheUpdated = true;
                                            }
                                        } else if (audio.audioService.isPaused()) {
                                            audio.cacheService
                                                    .setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                            cacheUpdated = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags are checked; play states
                    // are left as they are.
                    int itemCount = audio.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        } else {
                            AudioItem audioItem = audio.playlist.getItem(i);
                            if (audioItem != null) {
                                String audioUri = audioItem.url;
                                if (audio.cacheService.contains(audioUri)) {
                                    CacheItem cacheItem = audio.cacheService.getItem(audioUri);
                                    if (cacheItem.downloaded) {
                                        boolean keepItem = keepFiles && audio.cacheService != null
                                                && audioUri != null && audioUri.length() > 0
                                                && new File(audio.cacheService.getPath(audioUri))
                                                .exists();
                                        if (!keepItem) {
                                            audio.cacheService.setDownloaded(audioUri, false);
                                            cacheUpdated = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (audio.playlist != null) {
                    AudioCacheService cacheService = audio.cacheService;
                }
            }
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;
            // A cancelled task changes nothing on screen, even if it already updated cache
            // entries.
            if (!isCancelled()) {
                if (cacheUpdated) {
                    if (audio.recyclerView != null) {
                        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives state, position, now-playing text and error updates from the
     * audio service while it plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's list, so playback of
            // another list never changes these controls.
            if (isPlaylistPlaying()) {
                if ("com.teldeto.bharatanenenumoviesong.broadcast.STATE_CHANGED".equals(action)) {
                    String statusString =
                            intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.STATE");
                    intent.getIntExtra("com.teldeto.bharatanenenumoviesong.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; a missing extra makes
                    // valueOf throw NullPointerException and an unknown name throws
                    // IllegalArgumentException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);
                    switch (state) {
                        // Preparing shows the pause button, stops the blinking and resets the time
                        // to 0:00 before the new track's duration is known.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused starts the blink that Preparing, Playing and Stopped stop again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Stopped resets the bar and the time and clears the title unless it
                        // already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // If not already displaying no_track, clear the
                            // status text
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so that the current row shows the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.teldeto.bharatanenenumoviesong.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are ignored while the seek bar is not cached, that is
                    // between onStop and the next updateSeekBar.
                    if (seekBar != null) {
                        int millis = intent.getIntExtra(
                                "com.teldeto.bharatanenenumoviesong.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(millis);
                        setCurrentTimeText(TimeFormatter.format(millis));
                    }
                } else if ("com.teldeto.bharatanenenumoviesong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String statusText = intent
                            .getStringExtra("com.teldeto.bharatanenenumoviesong.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track; a non-empty one is blanked while
                    // the service is stopped, unless the title already shows no_track.
                    if (statusText == null || statusText.length() == 0) {
                        statusText = getString(R.string.no_track);
                    } else {
                        // While the service is stopped, blank the text unless
                        // no_track is already shown
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio304541.this.statusText != null
                                && !Audio304541.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                    setTitleText(statusText);
                } else if ("com.teldeto.bharatanenenumoviesong.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.teldeto.bharatanenenumoviesong.broadcast.ERROR".equals(action)) {
                    // An error replaces the title with its message; a broadcast without a message
                    // changes nothing.
                    String errorMessage = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }
}
