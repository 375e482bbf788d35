/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Progress is stored as a PlaylistStatus name in a private
 * SharedPreferences file, so the static query helpers can read it through any ContextWrapper. The
 * loaded or expanded playlist lives in a static field shared across the process. LOAD reads a file
 * and accepts it only if it is young enough, EXPAND rebuilds the current playlist from four
 * string-array resources and may then save it, and SAVE writes the current playlist. CANCEL is
 * caught in onStartCommand on the main thread, where it flags the service and cancels the active
 * loader or builder.
 */
package com.teldeto.bharatanenenumoviesong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio303871_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by the worker before each load or save, and cancelled from the main thread in
	 * onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL request and never cleared, so it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared with the static accessors and replaced only on a successful load, a successful expand
	 * or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio303871_PlaylistManager()
	{
		super("Audio303871_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when loading succeeds and the file is fresh enough; otherwise it
	 * returns null and stores the reason through saveStatus.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistLoader();

		if (this.playlistFile != null) {
			try {
				long currentTime = System.currentTimeMillis();

				this.playlistFile.load(this, filename);

				if ((this.playlistFile.isCancelled()) || (this.playlistFile.isFailed())) {
					if (this.playlistFile.isFailed()) {
						saveStatus(PlaylistStatus.ERROR_LOADING);
					}
					// A cancelled load that did not fail leaves the status unchanged; the caller
					// detects the cancellation itself.
					return playlist;
				}

				// Age is measured from the time taken before loading. Example: lastModified 1000 ms
				// earlier with maxAge 86400000 is FRESH.
				long playlistAge = currentTime - this.playlistFile.lastModified;

				// A maxAge of 0 or less accepts any age. A negative age, from a modification time
				// later than currentTime, counts as stale.
				if ((maxAge <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAge)))
				{
					playlist = this.playlistFile.toPlaylist(this);
					saveStatus(PlaylistStatus.FRESH);
				} else {
					saveStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from other
	 * components. It returns UNKNOWN when nothing is stored, and valueOf throws if the stored text
	 * is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
	 * broadcast. An IOException also falls through to that error path; only a successful save
	 * returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			saveStatus(PlaylistStatus.SAVING);

			this.playlistFile = new Playlist.PlaylistLoader(playlist);

			if (this.playlistFile != null) {
				try {
					this.playlistFile.save(this, filename);

					saveStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					broadcast.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that follows
	 * and receivers calling readStatus see it.
	 */
	private void saveStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());

				editor.commit();
			}
		}
	}

	/**
	 * Carries whatever status the caller stored just before; the filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory("android.intent.category.DEFAULT");
		broadcast.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null) {
			broadcast.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;

		PlaylistStatus status = readStatus(context);

		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);

		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
			result = true;
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;

		PlaylistStatus status = readStatus(context);

		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
			result = true;
		return result;
	}

	@Override
  public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * A loader still loading or saving is marked cancelled, except while the status is SAVING. A
	 * pending or running builder is cancelled.
	 */
	@Override
  public void onDestroy()
	{
		if ((this.status != PlaylistStatus.SAVING) && 
				(this.playlistFile != null) && 
				(((this.playlistFile.isLoading()) || 
						(this.playlistFile.isSaving())))) {
			this.playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if ((this.expander != null) && 
				(((this.expander.isPending()) || 
						(this.expander.isRunning())))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
  protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();

			if ("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.action.LOAD".equals(action))
			{
				saveStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME");

				// A missing extra gives a maximum age of one day (86400000 ms).
				long maxAge = intent.getLongExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if ((filename != null) && (!"".equals(filename))) {
					Playlist loaded = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist was loaded.
					if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
					{
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						// Stored before the broadcast goes out, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = loaded;
						broadcast.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						// Carries the status left by loadPlaylist.
						broadcast.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(broadcast);
					}
				} else {
					// No usable filename: loading is never attempted.
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.action.EXPAND".equals(action))
			{
				saveStatus(PlaylistStatus.EXPANDING);

				Playlist current = currentPlaylist;

				if (current != null) {
					String playlistId = current.id;

					// A missing extra leaves 0, which is then passed to getStringArray.
					int filesResId = intent.getIntExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILES_RES_ID", 0);

					int titlesResId = intent.getIntExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.TITLES_RES_ID", 0);

					int descriptionsResId = intent.getIntExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

					int trackTypesResId = intent.getIntExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME");

					// Only an empty filename turns saving off. A null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpand = ("".equals(filename)) ? false : intent.getBooleanExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expanded = null;
					// A CANCEL received earlier stops the expansion before any resources are read.
					if (this.cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistBuilder(current.id, current.title);

							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);

								String[] titles = resources.getStringArray(titlesResId);

								String[] descriptions = resources.getStringArray(descriptionsResId);

								String[] trackTypes = resources.getStringArray(trackTypesResId);

								Playlist.PlaylistBuilder playlistExpander = this.expander;
								// Carries over metadata the builder constructor does not take, so
								// the expanded playlist keeps the original's.
								playlistExpander.createdAt = current.createdAt;
								playlistExpander.baseUrl = current.baseUrl;
								playlistExpander.description = current.description;
								playlistExpander.options = current.options;

								// The four arrays go to expand, and complete() builds the result;
								// a null result leads to ERROR_EXPANDING.
								expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).complete();
							}
						}
					}
					// A builder cancelled from the main thread during expansion outranks any
					// result it produced.
					if ((this.expander != null) && (this.expander.isCancelled()))
					{
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					} else if (expanded != null) {
						saveStatus(PlaylistStatus.EXPANDED);

						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = expanded;
							broadcast.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(expanded, filename);
						}
					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries no
					// id.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if ("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again itself; this early write makes the state visible
				// before the filename is checked.
				saveStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			} else {
				"com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.action.CANCEL".equals(action);
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can act while a worker task
	 * is still running.
	 */
	@Override
  public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ("com.teldeto.bharatanenenumoviesong.Audio303871.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}

			// stopSelf with no start id asks the service to stop even with intents still queued;
			// onDestroy then repeats the cancellation checks.
			stopSelf();
		}

		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
