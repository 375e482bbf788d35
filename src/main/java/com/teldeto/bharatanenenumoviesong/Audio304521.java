/*
 * Shows one fixed playlist of audio tracks as a list with transport controls, and drives playback
 * by sending intents to a bound audio service rather than playing audio itself. The playlist is
 * either built directly from resource arrays or, when it counts as expandable, loaded or expanded
 * by a separate playlist manager service, which hands the result back through a static slot and a
 * broadcast. Service state comes back through the ServiceConnection and through broadcasts, which
 * update the seek bar, time labels, title and play/pause buttons. Shuffle and repeat choices are
 * stored in a named SharedPreferences file and pushed to both the local playlist and the service's
 * playlist. Context-menu actions on a track set it as ringtone, notification or alarm sound after
 * permission checks, share it, show a track-info dialog, or manage its cache entry. Binding and
 * receiver registration happen in onStart and are undone in onStop, so broadcasts are handled only
 * while the screen is started.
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
import android.text.format.DateUtils;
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

public class Audio304521 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistContextMenuListener, PlaylistAdapter.TrackClickListener {

	/**
	 * Always yields "audio_event", because both parts of the expression are constants.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$
	}
	
	/**
	 * The working playlist for this screen. It can be swapped for the service's own instance in
	 * onServiceConnected, or for a newly loaded one in PlaylistManagerReceiver, so code must read
	 * this field each time rather than keep an older reference.
	 */
	private Playlist playlist;
	/**
	 * Consumed by onServiceConnected and refreshList, which start track 0 and then clear the flag;
	 * onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	private AudioService audioService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet computed; onCreate fills it from AppDisplay, and the share paths pass it to
	 * AppDisplay.getName when they need the app name.
	 */
	int fallbackColor = -1;

    private int toolbarColor;

	private String statusText;
	/**
	 * serviceBinding is raised as soon as bindService is called, before any connection arrives.
	 * onStop tests both flags, so unbindService also runs for a bind that never completed, and
	 * then clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	private Toast toast = null;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Semi-opaque white (alpha 0xDF) until applyThemeColors derives both colours from the toolbar
	 * theme or a palette colour.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * needRefreshAction decides whether the refresh menu item is kept. progressWhenReady remembers
	 * that a spinner was requested before onCreateOptionsMenu had found that item.
	 */
	private boolean needRefreshAction;
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private CacheManager cacheServiceHandle;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Built with the looper of the thread that constructs the activity, which is the main thread,
	 * so runnables posted here from background listeners run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Hold the ringtone request (1 ringtone, 2 notification, 3 alarm) and its track index across
	 * the asynchronous permission and settings flows. -1 in either field means nothing is pending,
	 * and every path that finishes or abandons a flow resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int displayRotation = -1;

	/**
	 * Reconciles the service with this screen when the binding connects. A service already holding
	 * a matching, non-empty playlist wins, so track position and state survive a recreated
	 * activity. A service with an empty playlist is given ours, and a service playing some other
	 * playlist is left alone.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;
			updateSeekBar();
			AudioService.PlaybackState playbackState = audioService.getState();
			// Paused on this playlist: the elapsed-time label blinks to show that playback is
			// paused.
			if ((playbackState == AudioService.PlaybackState.Paused) && isPlayingCurrentPlaylist()) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// The local object is replaced by the service's, so both share one current index
				// and playback state from here on; the adapter is pointed at the same object so
				// list rows follow it.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setShouldResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setShouldResume(false);
				}
				// Pending autoplay runs only once a service exists, and it starts track 0 whatever
				// the service was doing.
				if (autoPlayPending == true) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The icons show the stored preferences, not the modes held by the service or its
			// playlist.
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			updateShuffleIcon(shuffleMode);
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;
			// Each connect selects this screen's cache file by name, so the cache service works on
			// entries for this playlist.
			cacheService.switchCache("Audio304521_cache.dat"); //$NON-NLS-1$
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The cache reference is kept after a disconnect; only the bound flag and the handle
			// are cleared.
			cacheBound = false;
			cacheServiceHandle = null;
		}
    };
    
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	private static boolean sVisibleDefault = true;

	private View trackInfoView;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	TrackInfoLoader trackInfoTask;
	volatile String lastBadHtml;

	/**
	 * Reads the shared, named preferences file (not the activity's own getPreferences file),
	 * defaulting to OFF. valueOf either returns a constant or throws IllegalArgumentException for
	 * a stored name that is not an enum constant, so the fallback chain below only runs when prefs
	 * is null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.teldeto.bharatanenenumoviesong.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())); //$NON-NLS-1$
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
	 * Same scheme as loadRepeatMode, using the key PLAYLIST_MODE and defaulting to SEQUENTIAL. A
	 * stored string that is not a ShuffleMode name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.teldeto.bharatanenenumoviesong.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())); //$NON-NLS-1$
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
	 * Second step of setting a track as a sound. Callers have already dealt with write-settings
	 * access. The request is stored first so onRequestPermissionsResult knows the type and track,
	 * and the permission request code is the ringtoneType itself (1 to 3), which that callback
	 * maps back. If storage access is already granted, the action runs at once and the pending
	 * state is cleared.
	 */
	private void ensureStorageAndSetRingtone(int ringtoneType, int index) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog's positive button asks for the permission with the stored
				// code; the negative button and cancelling both drop the pending request, so a
				// later result cannot act on it.
				showOptionsDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio304521.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Request codes 1..3 map to ringtone, notification and alarm types 1, 2 and 4
			switch (ringtoneType) {
			case 1:
				setAudioAsType(index, RingtoneManager.TYPE_RINGTONE);
	        	break;
			case 2:
				setAudioAsType(index, RingtoneManager.TYPE_NOTIFICATION);
	        	break;
			case 3:
				setAudioAsType(index, RingtoneManager.TYPE_ALARM);
	        	break;
			default:
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds. The outcome comes back as a broadcast to PlaylistManagerReceiver, which adopts
	 * a loaded playlist or, on PLAYLIST_NOT_LOADED, starts expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.action.LOAD", null, this, Audio304521_PlaylistManager.class); //$NON-NLS-1$
		intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME", "Audio304521_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
		intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge); //$NON-NLS-1$
		startService(intent);
	}

	/**
	 * Writes to the activity-private preferences, not the mode file. listIndex is the first fully
	 * visible row and is read back by refreshList to restore the scroll. -1, meaning no row is
	 * fully visible (for example an empty list), is stored as 0. commit writes synchronously,
	 * which matters because this runs from onPause.
	 */
	private void savePlaybackPrefs() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex); //$NON-NLS-1$
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name()); //$NON-NLS-1$
						editor.putInt("currentTrack", playlist.getCurrentIndex()); //$NON-NLS-1$
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist matching ours, in any playback state, including
	 * paused and stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if ((audioService != null) && (playlist != null)) {
			return playlist.matches(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Before Android 6.0 write-settings access is granted at install time, so only newer versions
	 * need the runtime check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a device that reports
	 * PHONE_TYPE_NONE counts as not having it. The result hides the ringtone menu entry and blocks
	 * setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			return true;
		}
		return false;
	}

	/**
	 * Builds share text for an item. Example: title "Song", album "Live", no artist or year gives
	 * "Song (Live)", and a url is appended after a space when showsUrl is true. With no title, the
	 * url alone is used. A result that stays empty is returned without the listening_to wrapper,
	 * so callers can test for length 0 and fall back to the app name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;
			if ((text != null) && (text.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if ((artist != null) && (artist.length() > 0)) {
					hasArtist = true;
				}
				if ((album != null) && (album.length() > 0)) {
					hasAlbum = true;
				}
				if ((year != null) && (year.length() > 0)) {
					hasYear = true;
				}
				// Only the parts that are present are joined with ", ", so no empty slots or stray
				// commas appear inside the brackets.
				if (hasArtist || hasAlbum || hasYear) {
					text += " ("; //$NON-NLS-1$
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album; //$NON-NLS-1$
						}
						if (hasYear) {
							text += ", " + year; //$NON-NLS-1$
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year; //$NON-NLS-1$
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")"; //$NON-NLS-1$
				}
				if (item.showsUrl()) {
					if (text.length() > 0) {
						text += " "; //$NON-NLS-1$
					}
					text += item.url;
				}
			} else {
				String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					text = item.url;
				} else {
					text = ""; //$NON-NLS-1$
				}
			}
		}
		return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * One listener serves both buttons, so it must switch on the button it is given; back or a
	 * touch outside goes to cancelListener instead of the click listener.
	 */
	private void showOptionsDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.yes, listener);
		builder.setNegativeButton(android.R.string.no, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50.
	 * onActivityResult checks access again and continues with ensureStorageAndSetRingtone using
	 * the pending values, so both fields must survive until that callback; declining or cancelling
	 * clears them.
	 */
	private void requestWriteSettingsAndSetRingtone(int ringtoneType, int index) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = index;
		showOptionsDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int button) {
			switch (button) {
			case DialogInterface.BUTTON_POSITIVE:
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:com.teldeto.bharatanenenumoviesong")); //$NON-NLS-1$
				startActivityForResult(intent, 50);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
			default:
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
				break;
			}
		}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * If the menu has not been built yet, the spinner is deferred: onCreateOptionsMenu sees
	 * progressWhenReady and calls back here once the refresh item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag as well, so a menu built later does not restart a spinner for a
	 * refresh that has already ended.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * SEQUENTIAL and any unexpected value reset the drawable and use the inactive tint; SHUFFLE
	 * keeps the current drawable and only switches to the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Each mode sets both the drawable and the tint; ONE_TRACK is the only mode that uses the
	 * repeat-one drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (repeatMode) {
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist. The service copy is
	 * reshuffled only when hasSameOrder reports that its order differs from the local one. The
	 * menu is invalidated so onPrepareOptionsMenu checks the right submenu item, the choice is
	 * stored under PLAYLIST_MODE, and a toast appears only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
            }
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameOrder = false;
				if (playlist != null) {
					sameOrder = servicePlaylist.hasSameOrder(playlist);
				}
				if (!sameOrder) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		supportInvalidateOptionsMenu();
		SharedPreferences prefs = getSharedPreferences("com.teldeto.bharatanenenumoviesong.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name()); //$NON-NLS-1$
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Order matters. The local index is set first, then the whole playlist goes to the service,
	 * then a play intent carries the index. The adapter lookup only checks that the index gives an
	 * item; without an item or a service nothing is sent, although the local index has already
	 * changed. trackTitleView is cleared so updateSeekBar fetches the new title from the service.
	 * An unbound screen binds with the same intent and updates in onServiceConnected.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setShouldResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.TRACK_INDEX", index); //$NON-NLS-1$
			startService(intent);
			trackTitleView = null;
			if (serviceBound == false) {
				serviceBinding = true;
				bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Pause is shown only when hasTrack is true and the service holds this playlist; in every
	 * other case play is shown. Both buttons are looked up lazily, because the controls are
	 * inflated from a stub in onCreate.
	 */
	private void updatePlayPauseVisibility(boolean hasTrack) {
		boolean isPlaying = false;
		if (hasTrack == true) {
			if (isPlayingCurrentPlaylist()) {
				isPlaying = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The adapter is created once and only fed new playlists after that. The saved list position
	 * is restored on every call. A pending autoplay starts track 0 only if the service is
	 * stopped, or paused on another playlist. Either way the flag is cleared once a service is
	 * present.
	 */
	void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio304521));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// The scroll position comes from the activity-private preferences written by
			// savePlaybackPrefs, defaulting to the first row.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listSelection = prefs.getInt("listIndex", 0); //$NON-NLS-1$
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listSelection);
				}
			}
			if (autoPlayPending == true) {
				if ((playlist != null) && (audioService != null)) {
					boolean currentIsPlaylist = playlist.matches(audioService.getPlaylist());
					if ((audioService.isStopped() == true) ||
							((audioService.isPaused() == true) && (currentIsPlaylist == false))) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Everything runs in a runnable posted to mainHandler, so this may be called from any thread.
	 * The task and pending item are cleared first, so the progress dialog's cancel handler finds
	 * nothing left to cancel. removeDialog(3) dismisses the progress dialog, and showDialog(2)
	 * leads to onPrepareDialog, which fills the views from the trackInfo fields set here.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
					// StreamInfo.empty() is compared by identity here, so only that exact value
					// counts as having no stream metadata.
					if ((info != null) && (info != StreamInfo.empty())) {
						if (info.getTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + info.getTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds one line each for online status, current and unique listeners,
						// peak, maximum and bitrate, joined with the platform line separator.
						trackInfoShoutcast = ((info.online != 0) ? getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)) + newLine +
							getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = ""; //$NON-NLS-1$
					}
					// Artist, album and year are blanked so that onPrepareDialog hides those
					// sections for stream info.
					trackInfoArtist = ""; //$NON-NLS-1$
					trackInfoAlbum = ""; //$NON-NLS-1$
					trackInfoYear = ""; //$NON-NLS-1$
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasChangedHtml(item.url);
				}
			});
		}
	}

	/**
	 * Scrolls the track info back to the top, for the next time dialog 2 shows.
	 */
	void updateTrackInfoView() {
		trackInfoScrollY = 0;
		if (trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				view.scrollTo(0, 0);
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		supportInvalidateOptionsMenu();
		SharedPreferences prefs = getSharedPreferences("com.teldeto.bharatanenenumoviesong.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name()); //$NON-NLS-1$
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * True only for a non-null url that differs from lastBadHtml. onPrepareDialog uses it to
	 * decide whether a stream's metadata is fetched or the plain dialog is shown at once.
	 */
	private boolean hasChangedHtml(String url) {
		if ((url != null) && (url.equals(lastBadHtml) == false)) {
			return true;
		}
		return false;
	}

	/**
	 * A single Toast is reused, so rapid taps replace the text shown instead of queueing several
	 * toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The intent carries only resource ids, so the playlist's path, modes and owning activity name
	 * travel through the static setLoadedPlaylist slot, which is filled before the service starts.
	 * The manager expands into the same JSON file that loadPlaylist reads and saves it afterwards.
	 * The spinner started here stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio304521_PlaylistManager.class); //$NON-NLS-1$
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio304521/playlist_786847_702461_304521"; //$NON-NLS-1$
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio304521_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio304521_track_files); //$NON-NLS-1$
        intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio304521_track_titles); //$NON-NLS-1$
        intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio304521_track_descriptions); //$NON-NLS-1$
        intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio304521_track_types); //$NON-NLS-1$
		intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME", "Audio304521_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
		intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); //$NON-NLS-1$
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * -1 asks for the active colour to come from the toolbar theme; any other value is used as is.
	 * Because -1 is also opaque white, that colour cannot be passed explicitly. The inactive
	 * colour is derived from the active one through the theme, or equals it when there is no
	 * toolbar theme. Shuffle and repeat get the inactive tint here, and updateShuffleIcon and
	 * updateRepeatIcon retint them later.
	 */
	private void applyThemeColors(int newColor) {
		//Updating activeColor
		if (newColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = newColor;
		}
		//Updating inactiveColor
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView icon = (ImageView)this.findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)this.findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
		TextView text = (TextView)this.findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
        text = (TextView)this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        icon = (ImageView)this.findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)this.findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
		icon = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
        text = (TextView)this.findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
	}

	/**
	 * statusText is kept even when no view exists, because onSaveInstanceState stores it and the
	 * receiver compares it with the no_track text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
    }

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Uses the same static handoff as expandPlaylist: the playlist is placed in the manager before
	 * the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.action.SAVE", null, this, Audio304521_PlaylistManager.class); //$NON-NLS-1$
		intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME", "Audio304521_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
		Audio304521_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when the type is ringtone. Each failure shows a long toast and stops. The work
     * itself is done by SetRingtoneService, which gets the item, the playlist folder and the type.
     * getTypeLabel throws for any type other than the three RingtoneManager constants.
     */
    private final void setAudioAsType(int trackIndex, int type) {

        String status = Environment.getExternalStorageState();
        if (status == null || !status.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
            return;
        }

		if (playlist != null) {

        	AudioItem item = null;
			if (playlist.isValidIndex(trackIndex) == true) {
				item = playlist.getItem(trackIndex);
			}

			if (item != null) {
	            if (item.trackType.isLiveStream() == true) {
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
						Toast.LENGTH_LONG).show();
				} else {
					// Notification and alarm sounds are allowed without telephony; only the
					// ringtone type needs it.
					if ((hasTelephony() == true) || (type != RingtoneManager.TYPE_RINGTONE)) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.teldeto.bharatanenenumoviesong.SetRingtoneService.AUDIO_ITEM", item); //$NON-NLS-1$
						intent.putExtra("com.teldeto.bharatanenenumoviesong.SetRingtoneService.AUDIO_FOLDER", playlist.folder); //$NON-NLS-1$
						intent.putExtra("com.teldeto.bharatanenenumoviesong.SetRingtoneService.RINGTONE_TYPE", type); //$NON-NLS-1$
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * Maps the three RingtoneManager type constants to labels used in error toasts; any other
	 * value throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String typeLabel;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
	}

	/**
	 * Reschedules itself every 1000 ms only while the service is playing, so a pause or stop ends
	 * the loop after one more tick; updateSeekBar starts it again. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00"); //$NON-NLS-1$
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each blink tick toggles the elapsed-time label. The receiver starts blinking when playback
	 * pauses on this playlist and stops it on Preparing, Stopped or Playing, each time forcing the
	 * label visible again.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The seek bar is looked up every time, because onStop drops the reference. It is enabled only
	 * while the service holds this playlist, and its maximum is set from the duration only once
	 * the service is prepared. The title is fetched from the service only when trackTitleView is
	 * null, which playTrackAt and onStop force. A user drag seeks only while this playlist is
	 * still in the service, but the label follows the drag in any case.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean trackMatches = false;
			if ((audioService != null) && (isPlayingCurrentPlaylist())) {
				trackMatches = true;
			}
			if (trackMatches) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					if ((seekPosition != -1)) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00"); //$NON-NLS-1$
					}
					int wholeTime = audioService.getDuration();
					if (wholeTime != -1) {
						setTotalTime(TimeFormatter.format(wholeTime));
					} else {
						setTotalTime("0:00"); //$NON-NLS-1$
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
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
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Reconciles the service with a freshly loaded playlist. If the service's playlist is the same
	 * as the local one, its index is kept as it is. If it does not match the loaded one, nothing
	 * is changed and the method returns. Otherwise the service's current item is located in the
	 * loaded list: the service playlist's index is reused when it still points at that item, else
	 * the item is searched for, then its url. Example: service index 4 but a different current
	 * item, found at 2, gives loaded index 2.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.refresh();
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.matches(loadedPlaylist)) {
						return;
					}
					int newIndex = servicePlaylist.getCurrentIndex();
					if ((newIndex == -1) ||
						(AudioItem.areSame(servicePlaylist.getItem(newIndex),
						audioService.getCurrentItem()) == false)) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							newIndex = loadedPlaylist.indexOf(serviceItem);
							if (newIndex == -1) {
								newIndex = loadedPlaylist.indexOfUrl(serviceItem.url);
							}
						} else {
							newIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(newIndex)) {
						loadedPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The loaded playlist takes over the service's playback state, so list rows show
				// the real state after the swap; a service without a playlist gets the loaded one
				// directly.
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Runs in the background and reads the activity's fields directly, so the activity field must
	 * be set before execute. It checks every playlist item against the cache service: a downloaded
	 * entry keeps its downloaded flag only when keepCache is true and its file exists, queued
	 * entries may start downloading, and playing states are corrected against the service. It
	 * stops early when cancelled, and onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio304521 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean itemsChanged = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean keepCache = CachePrefs.cacheOnWiFiOnly();
				boolean dlEnabled = CachePrefs.loadAllOnWiFi();
				if (activity.audioService != null) {
					Playlist servicePlaylist = null;
					AudioItem currentItem = null;
					boolean isPlaying = false;
					servicePlaylist = activity.audioService.getPlaylist();
					// Here isPlaying means that the service holds this playlist, not that audio is
					// playing; for any other playlist the current item is AudioItem.empty().
					isPlaying = activity.playlist.matches(servicePlaylist);
					if (isPlaying) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int numItems = activity.playlist.size();
					for (int i = 0; (i < numItems) && (isCancelled() == false); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.contains(url) == true) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded == true) {
									boolean hasFile = false;
									// hasFile stays false when keepCache is false, so every
									// downloaded entry is then marked as not downloaded.
									if ((keepCache == true) && (url != null) && (url.length() > 0)) {
										String filename = activity.cacheService.getPath(url);
										File file = new File(filename);
										if (file.exists()) {
											hasFile = true;
										}
									}
									if (hasFile == false) {
										activity.cacheService.setDownloaded(url, false);
										itemsChanged = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading only when dlEnabled is set, the
								// item is downloadable and it is not a live stream. An entry left
								// in PLAYING or STREAMING is reset to STOPPED unless it is the
								// current item of this playlist in the service.
								if ((dlEnabled == true) && (cacheState == CacheItem.CacheState.QUEUED)) {
									if ((item.isDownloadable() == true) && (item.trackType.isLiveStream() == false)) {
										activity.cacheService.startDownload(url, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) {
									if ((isPlaying == false) || (isCurrentItem == false)) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										itemsChanged = true;
									}
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while audio plays, PAUSED while paused; a stopped service leaves the
							// status as set above.
							if ((isPlaying == true) && (isCurrentItem == true)) {
								if (activity.audioService.isPlaying() == true) {
									if (activity.audioService.isStreaming() == true) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									itemsChanged = true;
								} else if (activity.audioService.isPaused() == true) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded-file check runs, and playback statuses
					// are left untouched.
					int numItems = activity.playlist.size();
					for (int i = 0; (i < numItems) && (isCancelled() == false); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.contains(url) == true) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded == true) {
									boolean hasFile = false;
									if ((keepCache == true) && (url != null) && (url.length() > 0)) {
										String filename = activity.cacheService.getPath(url);
										File file = new File(filename);
										if (file.exists()) {
											hasFile = true;
										}
									}
									if (hasFile == false) {
										activity.cacheService.setDownloaded(url, false);
										itemsChanged = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cache = activity.cacheService;
				}
			}
			// onPostExecute redraws the list only when something changed and the task was not
			// cancelled.
			return new Boolean(itemsChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean itemsChanged = (Boolean) result;
			if ((isCancelled() == false) && (itemsChanged == true) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio"; //$NON-NLS-1$
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist, so playback belonging to
	 * another playlist never touches these controls. A missing or unknown STATE extra makes
	 * valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.teldeto.bharatanenenumoviesong.broadcast.STATE_CHANGED".equals(action)) { //$NON-NLS-1$
					String stateName = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.STATE"); //$NON-NLS-1$
					int playerType = intent.getIntExtra("com.teldeto.bharatanenenumoviesong.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						if ((blinkTask != null) && (currentTimeView != null)) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00"); //$NON-NLS-1$
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00"); //$NON-NLS-1$
						updatePlayPauseVisibility(false);
						if ((blinkTask != null) && (currentTimeView != null)) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Stopping clears the title, unless it already shows the no_track text.
						if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
							setTrackTitle(""); //$NON-NLS-1$
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseVisibility(true);
						if ((blinkTask != null) && (currentTimeView != null)) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					default:
						break;
					}
					// Any state change redraws the list, so rows can show the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.teldeto.bharatanenenumoviesong.broadcast.POSITION_CHANGED".equals(action)) { //$NON-NLS-1$
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.teldeto.bharatanenenumoviesong.extra.SEEK_POSITION", 0); //$NON-NLS-1$
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.teldeto.bharatanenenumoviesong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { //$NON-NLS-1$
					String trackTitle = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.NOW_PLAYING_TEXT"); //$NON-NLS-1$
					String noTrack = getString(R.string.no_track);
					if ((trackTitle == null) || (trackTitle.length() == 0)) {
						trackTitle = noTrack;
					} else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlaybackState.Stopped) {
								if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
									trackTitle = ""; //$NON-NLS-1$
								}
							}
						}
					}
					setTrackTitle(trackTitle);
				} else if ("com.teldeto.bharatanenenumoviesong.broadcast.TRACK_CHANGED".equals(action)) { //$NON-NLS-1$
					// Nothing to do
				} else if ("com.teldeto.bharatanenenumoviesong.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
					String errorMessage = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.ERROR_MESSAGE"); //$NON-NLS-1$
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * currentIsPlaylist is worked out before the local playlist is replaced: it is true when the
	 * service has a playlist that matches the old local one, or has none at all. LOADED and
	 * EXPANDED both adopt the manager's playlist with the stored modes, sync the service and
	 * rebuild the list; only LOADED saves it again and restarts blinking for a paused service, and
	 * only EXPANDED stops the spinner. NOT_LOADED falls through to expandPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
    		boolean currentIsPlaylist = false;
    		if (audioService != null) {
    			if ((audioService.getPlaylist() == null) ||
    				(audioService.getPlaylist().matches(playlist) != false)) {
    				currentIsPlaylist = true;
    			}
    		}
			String action = intent.getAction();
			if ("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { //$NON-NLS-1$
						Playlist.RepeatMode repeatMode = loadRepeatMode();
						Playlist.ShuffleMode shuffleMode = loadShuffleMode();
						Playlist loadedPlaylist = Audio304521_PlaylistManager.getLoadedPlaylist();
						if (loadedPlaylist != null) {
							playlist = loadedPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							// syncServicePlaylist runs before refreshList, so the adapter receives
							// a playlist whose current index and state already match the service.
							syncServicePlaylist(playlist);
							refreshList();
							updateShuffleIcon(loadShuffleMode());
							updateRepeatIcon(loadRepeatMode());
							savePlaylist();
							if (currentIsPlaylist) {
								audioService.setPlaylist(playlist);
								audioService.retryCount = 0;
							}
							updateSeekBar();
							if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
								(audioService.getState() == AudioService.PlaybackState.Paused)) {
								if (blinkTask != null) {
									blinkTask.start();
								}
							}
						}
			} else if ("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { //$NON-NLS-1$
				expandPlaylist();
			} else if ("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { //$NON-NLS-1$
						Playlist.RepeatMode repeatMode = loadRepeatMode();
						Playlist.ShuffleMode shuffleMode = loadShuffleMode();
						Playlist loadedPlaylist = Audio304521_PlaylistManager.getLoadedPlaylist();
						if (loadedPlaylist != null) {
							playlist = loadedPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							syncServicePlaylist(playlist);
							refreshList();
							updateShuffleIcon(loadShuffleMode());
							updateRepeatIcon(loadRepeatMode());
							if (currentIsPlaylist) {
								audioService.setPlaylist(playlist);
								audioService.retryCount = 0;
							}
						}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { //$NON-NLS-1$
			} else if ("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
				String errorStr = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.STATUS"); //$NON-NLS-1$
				if (errorStr != null) {
					// Only ERROR_EXPANDING has an effect, stopping the spinner; a status that is
					// not a PlaylistStatus name makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStr);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.teldeto.bharatanenenumoviesong.SetRingtoneService.RINGTONE_SET".equals(action)) { //$NON-NLS-1$
			} else if ("com.teldeto.bharatanenenumoviesong.SetRingtoneService.ERROR".equals(action)) { //$NON-NLS-1$
			}
		}
	}

	/**
	 * Code 50 comes from requestWriteSettingsAndSetRingtone. Access is checked again with
	 * canWriteSettings rather than by reading resultCode; when it is granted the pending request
	 * moves on to the storage step, and otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings() == true) {
				if ((pendingRequestCode == -1) || (pendingTrackIndex == -1)) {
				} else {
					ensureStorageAndSetRingtone(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Share is shown as an always-visible action when enabled and removed otherwise. The refresh
	 * item is kept only when needRefreshAction is set, and a spinner that was deferred is started
	 * here, now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (shareActionEnabled == true) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction == true) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu items from the stored preferences every time the menu is shown, which is
	 * why the mode setters invalidate the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
		if (parentItem != null) {
			SubMenu submenu = parentItem.getSubMenu();
			if (submenu != null) {
				MenuItem item;
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = submenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = submenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		parentItem = menu.findItem(R.id.repeat_mode);
		if (parentItem != null) {
			SubMenu submenu = parentItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int repeatId;
				switch (repeatMode) {
				case OFF:
					repeatId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				default:
					repeatId = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = submenu.findItem(repeatId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items leave handled false and so also reach the base class. Repeat items count
		// as handled only when a playlist exists.
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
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
		// Share text priority: the service's now-playing text (when prepared and not no_track)
		// plus the current url; otherwise the local current item; otherwise "listening to" with
		// the app name.
		case R.id.share:
			String msgText = ""; //$NON-NLS-1$
			if ((audioService != null) && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if ((trackTitle != null) && (trackTitle.length() > 0) && (trackTitle.equals(getString(R.string.no_track)) == false)) {
					msgText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.showsUrl())) {
					if (msgText.length() > 0) {
						msgText += " "; //$NON-NLS-1$
					}
					msgText += currentItem.url;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				AudioItem currentItem = playlist.getCurrentItem();
				msgText = buildNowPlayingText(currentItem);
			}
			if (msgText.length() == 0) {
				String appName = AppDisplay.getName(this, fallbackColor);
				msgText = getString(R.string.listening_to, appName);
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain"); //$NON-NLS-1$
			sendIntent.putExtra(Intent.EXTRA_TEXT, msgText);
			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// The scroll position is saved before the playlist is expanded again, so refreshList can
		// restore it once the new list arrives.
		case R.id.refresh:
			savePlaybackPrefs();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Each entry's item id is the track index and its group id is the action: 6 info, 1 ringtone,
	 * 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. The ringtone entry is
	 * offered only on devices with telephony.
	 */
	@Override
	public void onTrackContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && (playlist.isValidIndex(index) == true)) {
    		AudioItem item = playlist.getItem(index);
	    	if (item != null) {
	    		menu.setHeaderTitle(item.title);
	    		menu.add(6, index, 0, R.string.audio_context_menu_track_info);
	    	} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
			if ((ringtoneMenuEnabled == true) && (hasTelephony())) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled == true) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled == true) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled == true) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
    	}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		AudioItem trackItem;
		// An id of -1 is passed to the base class. Any group the switch does not list returns the
		// base class's answer directly; every listed group ends with handled set to true.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			case 1:
        		handled = true;
        		if (ringtoneMenuEnabled == true) {
        			// Without write-settings access the settings screen is opened first, and the
        			// storage step follows in onActivityResult.
        			if (canWriteSettings()) {
        				ensureStorageAndSetRingtone(1, index);
        			} else {
        				requestWriteSettingsAndSetRingtone(1, index);
        			}
                }
				break;
			case 2:
        		handled = true;
        		if (notificationMenuEnabled == true) {
        			if (canWriteSettings()) {
        				ensureStorageAndSetRingtone(2, index);
        			} else {
        				requestWriteSettingsAndSetRingtone(2, index);
        			}
        		}
				break;
			case 3:
        		handled = true;
        		if (alarmMenuEnabled == true) {
        			if (canWriteSettings()) {
        				ensureStorageAndSetRingtone(3, index);
        			} else {
        				requestWriteSettingsAndSetRingtone(3, index);
        			}
        		}
				break;
			case 4:
        		if (shareMenuEnabled == true) {
        			String msgText = ""; //$NON-NLS-1$
        			Intent sendIntent = null;
        			if (playlist != null) {
	        			trackItem = playlist.getItem(index);
						if (trackItem != null) {
							msgText = buildNowPlayingText(trackItem);
							if (msgText.length() == 0) {
								String appName = AppDisplay.getName(this, fallbackColor);
								msgText = getString(R.string.listening_to, appName);
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain"); //$NON-NLS-1$
							sendIntent.putExtra(Intent.EXTRA_TEXT, msgText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
        			} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        			}
        			if (sendIntent != null) {
        				startActivity(sendIntent);
        			}
        		}
				break;
			// Stores the item and opens progress dialog 3; onPrepareDialog then starts the lookup
			// for pendingTrackInfoItem.
			case 6:
        		if (playlist != null) {
        			trackItem = playlist.getItem(index);
	        		if (trackItem != null) {
	        			boolean isStream = trackItem.trackType.isLiveStream();
		        		pendingTrackInfoItem = trackItem;
		        		showDialog(3);
	        		}
	        	}
				break;
			// Groups 11 and 12 differ only in the last startDownload argument, which matches the
			// AUTOPLAY extra (true and false) used when no cache service is bound and an intent is
			// sent instead.
			case 11:
        		if (playlist != null) {
        			trackItem = playlist.getItem(index);
	        		if ((trackItem != null) && (trackItem.isDownloadable()) &&
	        			(trackItem.trackType.isLiveStream() == false)) {
						if (cacheService != null) {
							cacheService.startDownload(trackItem.url, false, true);
						} else {
							Intent intent = new Intent("com.teldeto.bharatanenenumoviesong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class); //$NON-NLS-1$
							intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI", trackItem.url); //$NON-NLS-1$
							intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.AUTOPLAY", true); //$NON-NLS-1$
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
	        		}
	        	}
				break;
			case 12:
        		if (playlist != null) {
        			trackItem = playlist.getItem(index);
	        		if ((trackItem != null) && (trackItem.isDownloadable()) &&
        				(trackItem.trackType.isLiveStream() == false)) {
						if (cacheService != null) {
							cacheService.startDownload(trackItem.url, false, false);
						} else {
							Intent intent = new Intent("com.teldeto.bharatanenenumoviesong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class); //$NON-NLS-1$
							intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI", trackItem.url); //$NON-NLS-1$
							intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.AUTOPLAY", false); //$NON-NLS-1$
							startService(intent);
						}
	        		}
	        	}
				break;
			case 13:
				if ((playlist != null) && (cacheService != null)) {
					trackItem = playlist.getItem(index);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.url);
					}
				}
				break;
			case 14:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause (16) and stop (17) act only when the service is playing this playlist and the
			// index is the current one. Otherwise they do nothing.
			case 16:
				if ((audioService != null) && (playlist != null)) {
					boolean isActive = false;
					if ((playlist.matches(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(index))) {
						isActive = true;
					}
					if (isActive == true) {
						audioService.retryCount = 0;
						audioService.setShouldResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)) {
					boolean isActive = false;
					if ((playlist.matches(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(index))) {
						isActive = true;
					}
					if (isActive == true) {
						audioService.retryCount = 0;
						audioService.setShouldResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// A current track is rewound to 0; in both cases a bound cache service has the stored
			// size for that url reset to 0, and the list is redrawn.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean changedCacheSize = false;
					boolean isActive = false;
					if ((playlist.matches(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(index))) {
						isActive = true;
					}
					if (isActive == true) {
						audioService.retryCount = 0;
						audioService.setShouldResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setSize(playlist.getUrl(index), 0);
						}
						changedCacheSize = true;
					} else {
						if (cacheService != null) {
							cacheService.setSize(playlist.getUrl(index), 0);
							changedCacheSize = true;
						}
					}
					if (changedCacheSize) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
        		if (playlist != null) {
        			trackItem = playlist.getItem(index);
	        		if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(trackItem.url);
						} else {
							Intent intent = new Intent("com.teldeto.bharatanenenumoviesong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class); //$NON-NLS-1$
							intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI", trackItem.url); //$NON-NLS-1$
							startService(intent);
						}
					}
				}
				break;
	        default:
	        	return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public void onTrackClick(int index) {
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Codes 1 to 3 come from ensureStorageAndSetRingtone; on a grant the stored track index is
	 * used. The pending state is cleared whatever the outcome and for any code, including those
	 * passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Play hands the playlist to the service and plays from its current index (0 with no
	 * playlist). Prev and next go to the service when it holds this playlist; otherwise they only
	 * move the local index and redraw, without starting playback. Shuffle toggles, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent;
			switch (view.getId()) {
			case R.id.play:
		    	if (audioService != null) {
		    		audioService.setPlaylist(playlist);
		    		audioService.retryCount = 0;
		        	intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = 0;
					if (playlist != null) {
						currentIndex = playlist.getCurrentIndex();
					}
		        	intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.TRACK_INDEX", currentIndex); //$NON-NLS-1$
		        	intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
		        	startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
		    	}
				break;
			case R.id.pause:
	        	if (audioService != null) {
		        	intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        	startService(intent);
				}
				break;
			case R.id.stop:
		    	if (audioService != null) {
		        	intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        	startService(intent);
		    	}
				break;
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
		        	startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
			    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    		if (adapter != null) {
			    			adapter.notifyDataSetChanged();
			    		}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		        	startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
			    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    		if (adapter != null) {
			    			adapter.notifyDataSetChanged();
			    		}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			default: break;
			}
		}
	}

	/**
	 * Order matters: controls are inflated and wired first, and the RecyclerView and its layout
	 * manager are set up before any refreshList call, which needs them. Saved state is restored
	 * next, then the playlist is loaded: a non-expandable one is built from resources at once,
	 * while an expandable one goes through the manager and arrives as a broadcast. If the manager
	 * is already loading, no new request is made and only the flags and spinner are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio304521_activity_title);

		ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's root with whatever id the layout itself declares,
			// instead of overriding it.
			controlsView.setInflatedId(View.NO_ID);
			if (controlsView.inflate() == null) {
				controlsView.setVisibility(View.GONE);
			}
		}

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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackColor == -1) {
			fallbackColor = AppDisplay.getFallbackColor(this);
		}

		boolean hasTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
			lastBadHtml = savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
			if (pendingTrackInfoItem != null) {
				hasTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
			trackInfoYear = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$
			statusText = savedInstanceState.getString("StatusText"); //$NON-NLS-1$
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
		}

		autoPlayPending = false;
		if (Audio304521_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio304521_track_types, R.array.Audio304521_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Track info shown, or still being fetched, before recreation sets the load age
				// limit to 0 below.
				boolean showingAlert = showingTrackInfo != false || hasTrackInfo != false;
				// A stored playlist up to one day old is reused unless track info is being shown
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingAlert == true) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio304521/playlist_786847_702461_304521"; //$NON-NLS-1$
				Playlist.PlaylistBuilder trackBuilder = builder.loadFromResources(this, R.array.Audio304521_track_files, R.array.Audio304521_track_titles, R.array.Audio304521_track_descriptions, R.array.Audio304521_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.activityClassName = this.getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// Without saved state the refresh flags come from the resources, because nothing was
			// restored above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio304521_track_types, R.array.Audio304521_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio304521_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// First pass with theme colours; onToolbarSwatchReady may call this again with a palette
		// colour.
		applyThemeColors(-1);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A background of -1 means none, and the control bar keeps its colour; themeColor is passed
	 * on, where -1 again asks for the theme-derived colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int themeColor) {
		if (background != -1) {
			toolbarColor = background;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
		}
		applyThemeColors(themeColor);
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio304521_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The keys must match those read in onCreate, including "LastBad7Html" as spelled. The
	 * dialog's scroll offset is saved only while the dialog is showing; otherwise onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem); //$NON-NLS-1$
		}
		outState.putString("LastBad7Html", lastBadHtml); //$NON-NLS-1$
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY); //$NON-NLS-1$
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
		outState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
		outState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
		outState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
		outState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady); //$NON-NLS-1$
		outState.putBoolean("NeedRefreshAction", needRefreshAction); //$NON-NLS-1$
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$
		outState.putString("StatusText", statusText); //$NON-NLS-1$
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is being kept across a configuration change and cleared again in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onResume() {
		super.onResume();
    }

    /**
     * Acts only for expandable playlists. If the manager's stored status is EXPANDED the playlist
     * is expanded again, and if it is SAVED it is reloaded with a one-day age limit; any other
     * status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	if (playlistExpandable == true) {
			AdManager.refreshAds();
			PlaylistStatus playlistStatus = Audio304521_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// The same one-day limit as in onCreate.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

    /**
     * Dialog 2 is filled from the trackInfo fields, and each optional section (artist, album,
     * year, listener statistics, description) is hidden when its text is empty. The description
     * scroll is restored in a posted runnable, so it runs after layout. Dialog 3 starts the
     * asynchronous lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	if (id == 2) {
	    	if ((showingTrackInfo) && (trackInfoView != null)) {
	    		TextView tv;
	    		View heading;
	    		View divider;
	    		View scroll;
	    		tv = (TextView)trackInfoView.findViewById(R.id.title_text);
	    		if (tv != null) {
	    			if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
	    				tv.setText(trackInfoTitle);
	    			} else {
	    				tv.setText(getString(R.string.track_has_no_title));
	    			}
	    		}
	    		heading = trackInfoView.findViewById(R.id.artist_heading);
	    		divider = trackInfoView.findViewById(R.id.artist_line);
	    		tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
	    		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (divider != null) {
	    				divider.setVisibility(View.VISIBLE);
	    			}
	    			if (tv != null) {
	    				tv.setText(trackInfoArtist);
	    				tv.setVisibility(View.VISIBLE);
	    			}
	    		} else { //artist empty
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (divider != null) {
	    				divider.setVisibility(View.GONE);
	    			}
	    			if (tv != null) {
	    				tv.setVisibility(View.GONE);
	    			}
		    	}
	    		heading = trackInfoView.findViewById(R.id.album_heading);
	    		divider = trackInfoView.findViewById(R.id.album_line);
	    		tv = (TextView)trackInfoView.findViewById(R.id.album_text);
	    		if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (divider != null) {
	    				divider.setVisibility(View.VISIBLE);
	    			}
	    			if (tv != null) {
	    				tv.setText(trackInfoAlbum);
	    				tv.setVisibility(View.VISIBLE);
	    			}
	    		} else { //album empty
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (divider != null) {
	    				divider.setVisibility(View.GONE);
	    			}
	    			if (tv != null) {
	    				tv.setVisibility(View.GONE);
	    			}
		    	}
	    		heading = trackInfoView.findViewById(R.id.year_heading);
	    		divider = trackInfoView.findViewById(R.id.year_line);
	    		tv = (TextView)trackInfoView.findViewById(R.id.year_text);
	    		if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (divider != null) {
	    				divider.setVisibility(View.VISIBLE);
	    			}
	    			if (tv != null) {
	    				tv.setText(trackInfoYear);
	    				tv.setVisibility(View.VISIBLE);
	    			}
	    		} else { //year empty
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (divider != null) {
	    				divider.setVisibility(View.GONE);
	    			}
	    			if (tv != null) {
	    				tv.setVisibility(View.GONE);
	    			}
		    	}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else { //shoutcast empty
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
	    		heading = trackInfoView.findViewById(R.id.description_heading);
	    		divider = trackInfoView.findViewById(R.id.description_line);
	    		scroll = null;
	    		tv = (TextView)trackInfoView.findViewById(R.id.description_text);
	    		if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (divider != null) {
	    				divider.setVisibility(View.VISIBLE);
	    			}
	    			if (tv != null) {
	    				tv.setText(trackInfoDescription);
	    				tv.setVisibility(View.VISIBLE);
	    				scroll = trackInfoView.findViewById(R.id.scrollview);
	    				if (scroll != null) {
	    					final ScrollView scrollView = (ScrollView)scroll;
		    				scrollView.post(new Runnable() {
		    					@Override
		    					public void run() {
		    						scrollView.scrollTo(0, trackInfoScrollY);
		    					}
		    				});
	    				}
	    			}
	    		} else { //description empty
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (divider != null) {
	    				divider.setVisibility(View.GONE);
	    			}
	    			if (tv != null) {
	    				tv.setVisibility(View.GONE);
	    			}
		    	}
			}
    	} else if (id == 3) {
    		// Streams whose url last failed for good (-1, -3; lastBadHtml) are not queried
    		// again; they show the plain dialog at once. Non-stream items are read either as an
    		// asset or as a file, depending on isAsset.
    		final AudioItem item = pendingTrackInfoItem;
    		if (item != null) {
    			boolean isStream = item.trackType.isLiveStream();
				if (isStream == true) {
					if (hasChangedHtml(item.url)) {
						pendingTrackInfoItem = item;
						MetadataTask.ResultListener listener = new Audio304521_StreamInfoListener(this, item);
						MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {item.url});
					} else {
						showTrackInfoDialog(item, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoListener listener = new Audio304521_TrackInfoListener(this, item);

					if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            AssetFileDescriptor afd = null;
                            String filename = item.url;
                            String folder = playlist.folder;
                            // An empty or null playlist folder means the url is already the asset
                            // path; otherwise it becomes "folder/url".
                            if ((folder == null) || ("".equals(folder))) { //$NON-NLS-1$
                            } else {
                                filename = folder + "/" + filename; //$NON-NLS-1$
                            }
                            afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        } catch(IOException ioe) { 
                        	ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio304521_ShowBasicTrackInfo(this, item));
                            }
                        }
				    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.url});
				    }
				}
			} else {
				// With no pending item, for example after recreation without one saved, the
				// "unavailable" message is posted.
				if (mainHandler != null) {
					mainHandler.post(new Audio304521_TrackInfoUnavailable(this));
				}
			}
    	}
    }

	/**
	 * Dialogs are created once per id and reused until removeDialog is called. Dialog 2 keeps
	 * trackInfoView, which onPrepareDialog and onSaveInstanceState read. Its OK button and cancel
	 * clear showingTrackInfo, so those methods stop treating it as open.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
    	switch (id) {
    		case 2:
    			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
			        public void onCancel(DialogInterface dialog) {
			        	showingTrackInfo = false;
			        }
			    });
		    	dialog = builder.create();
    			break;
	    	case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops a running lookup and removes the dialog, so the next
				// showDialog(3) builds a fresh one; with no task running the dialog just closes.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
			        public void onCancel(DialogInterface dialog) {
			        	if (trackInfoTask != null) {
			        		trackInfoTask.cancel(true);
			        		trackInfoTask = null;
			        		pendingTrackInfoItem = null;
			        		removeDialog(3);
			        	}
			        }
			    });
				break;
    		default:
    	    	dialog = super.onCreateDialog(id);
    			break;
		}
    	return dialog;
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and playback state are stored on every pause, so refreshList can restore
		// them when the list is next built.
		savePlaybackPrefs();
		retainingInstance = false;
	}

	/**
	 * Binds with the START action unless a bind is already under way. Each receiver is registered
	 * only when its field is null, which mirrors the unregistering and nulling in onStop.
	 * updateSeekBar runs at once, even before the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if ((serviceBound == false) && (serviceBinding == false)) {
			serviceBinding = true;
			Intent intent = new Intent("com.teldeto.bharatanenenumoviesong.audio.action.START", null, this, AudioService.class); //$NON-NLS-1$
			intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
			bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.teldeto.bharatanenenumoviesong.broadcast.STATE_CHANGED"); //$NON-NLS-1$
			intentFilter.addAction("com.teldeto.bharatanenenumoviesong.broadcast.NOW_PLAYING_TEXT_CHANGED"); //$NON-NLS-1$
			intentFilter.addAction("com.teldeto.bharatanenenumoviesong.broadcast.POSITION_CHANGED"); //$NON-NLS-1$
			intentFilter.addAction("com.teldeto.bharatanenenumoviesong.broadcast.TRACK_CHANGED"); //$NON-NLS-1$
			intentFilter.addAction("com.teldeto.bharatanenenumoviesong.broadcast.ERROR"); //$NON-NLS-1$
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.teldeto.bharatanenenumoviesong.SetRingtoneService.RINGTONE_SET"); //$NON-NLS-1$
			intentFilter.addAction("com.teldeto.bharatanenenumoviesong.SetRingtoneService.ERROR"); //$NON-NLS-1$
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
			intentFilter.addAction("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
			intentFilter.addAction("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
			intentFilter.addAction("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
			intentFilter.addAction("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels cache syncing,
	 * unbinds, unregisters every receiver and drops the cached views, so onStart and updateSeekBar
	 * look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
  		if ((playlistExpandable == true) && (Audio304521_PlaylistManager.isSaving(this) == false)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if ((serviceBound == true) || (serviceBinding == true)) {
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material"); //$NON-NLS-1$
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * Cancels any track-info lookup still running and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }
}
