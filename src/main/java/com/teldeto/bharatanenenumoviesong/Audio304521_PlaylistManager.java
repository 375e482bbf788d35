package com.teldeto.bharatanenenumoviesong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio304521_PlaylistManager extends IntentService {
	/** current playlist loaded status */
	private volatile PlaylistStatus						status = PlaylistStatus.UNKNOWN;
	/** playlist loader */
	private volatile Playlist.PlaylistLoader				loader;
	/** playlist expander */
	private volatile Playlist.PlaylistBuilder			expander;
	/** whether service is to stop as soon as possible */
	private volatile boolean							cancelled;
	
	/** current playlist loaded in IntentService */
	private static Playlist loadedPlaylist;

	public Audio304521_PlaylistManager() {
		super("Audio304521_PlaylistManager");
	}

	/**
	 * Get loaded playlist from this Intent service.
	 * @return current loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	/**
	 * Load the playlist having the specified <i>filename</i> synchronously.
	 * @param filename name of playlist file
	 * @param maxAgeInMilliSecs maximum age of playlist in milliseconds
	 * @return Playlist instance if successful, null otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		// Returns a playlist only when the file loads and passes the age check; otherwise null,
		// with the status set for stale, missing or unreadable files.
		Playlist		pl = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return pl;
		
		try {
			long	lastModified;
			long	nowDate;
			
			nowDate = System.currentTimeMillis();
			
			loader.load(this, filename);
			if (loader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed())
				return pl;
			lastModified = loader.lastModified;

			// A max age of zero or less turns the age check off. A negative age (modified after
			// now) counts as stale. With the one-day default of 86400000 ms, a file modified
			// 90000000 ms ago is STALE.
			if ( maxAgeInMilliSecs<=0 || (nowDate-lastModified<=maxAgeInMilliSecs && (nowDate-lastModified)>=0) ) {
				pl = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return pl;
	}
	
	
	/**
	 * Reads the status persisted by setStatus, so it works from any component without a service
	 * instance. Gives UNKNOWN if none was ever written; valueOf throws if the stored string is not
	 * a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus				status = PlaylistStatus.UNKNOWN;
		SharedPreferences	pref;
		
		if ( (pref=context.getSharedPreferences("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager", Context.MODE_PRIVATE)) != null &&
				pref.contains("STATUS") )
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Set the loaded playlist so that subsequent Intent runs can
	 * reuse the playlist.
	 * @param pl playlist to keep
	 */
	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
	
	
	/**
	 * A null playlist or a null or empty filename skips saving and reports ERROR_SAVING, as does
	 * an IOException.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean	saved = false;
		
		if ( pl!=null && filename!=null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				Intent	intent = new Intent();
				intent.setAction("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	

	/**
	 * The field is set first because broadcastError reads it; commit() writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences			pref;
		SharedPreferences.Editor	editor;
		
		this.status = status;
		if ( (pref=getSharedPreferences("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager", Context.MODE_PRIVATE)) != null &&
				(editor=pref.edit()) != null ) {
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}

	/**
	 * Callers must set the status first, since it is sent as the STATUS extra. A null filename or
	 * id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent		intent = new Intent();
		
		intent.setAction("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME", filename);
		if (playlist_id != null)
			intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		sendBroadcast(intent);
	}

	/**
	 * Check if playlist expansion is in progress in this Intent service class.
	 * This static method can be used to check if a playlist expansion is already
	 * in progress before calling the appropriate action.
	 * @return true if playlist expansion is in progress, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if playlist loading is in progress in this Intent service class.
	 * This static method can be used to check if a playlist loading is already
	 * in progress before calling the appropriate action.
	 * @return true if playlist loading is in progress, false otherwise
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus			status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if playlist is currently saving in this Intent service class.
	 * This static method can be used to check if a playlist save is already
	 * in progress before calling the appropriate action.
	 * @return true if playlist saving is in progress, false otherwise
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus			status = readStatus(context);
		// EXPANDING counts as saving too, since an EXPAND intent can end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}



	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isLoading() || loader.isSaving()) )
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander!=null && (expander.isPending() || expander.isRunning()) )
			expander.cancel();
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		String		action;
		
		if (intent == null)
			return;
		
		action = intent.getAction();
		
		if ("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.action.LOAD".equals(action)) {
			String			filename;
			long			playlist_maxage;
			
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME");
			// default maximum age is one day
			playlist_maxage = intent.getLongExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			Playlist	pl;
			
			if (filename != null && !"".equals(filename))
				pl = loadPlaylist(filename, playlist_maxage);
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// cancelled is set by onStartCommand on the main thread while this runs on the worker
			// thread, which is why these fields are volatile.
			if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (pl!=null) {
				if (pl != null) {
					Intent			notificationIntent = new Intent();
					notificationIntent.setAction("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.broadcast.PLAYLIST_LOADED");
					notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio304521_PlaylistManager.setLoadedPlaylist(pl);
					notificationIntent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(notificationIntent);
				}
			}
			else {
				Intent			notificationIntent = new Intent();
				notificationIntent.setAction("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS tells receivers why nothing was loaded, such as STALE or NOT_FOUND as set
				// by loadPlaylist.
				notificationIntent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.STATUS", status.name());
				notificationIntent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(notificationIntent);
			}
		}
		else if ("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.action.EXPAND".equals(action)) {
			String		filename = null;
			boolean		save;
			Playlist		orig_pl;
			
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist kept by an earlier LOAD or setLoadedPlaylist;
			// without one, ERROR_EXPANDING is broadcast with neither filename nor id.
			orig_pl = loadedPlaylist;
			if (orig_pl != null) {
				int		urls_res_id;
				int		titles_res_id;
				int		descriptions_res_id;
				int		mediatypes_res_id;
				String[]	urls;
				String[]	titles;
				String[]	descriptions;
				String[]	mediatypes;
				Resources	res;
				Playlist		pl;
				String		playlist_id = orig_pl.id;
				
				// All four array ids must be passed; the default 0 is not a resource id, and
				// getStringArray would throw.
				urls_res_id = intent.getIntExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILES_RES_ID", 0);
				titles_res_id = intent.getIntExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptions_res_id = intent.getIntExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				mediatypes_res_id = intent.getIntExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME");
				// A missing filename passes this test; savePlaylist then reports ERROR_SAVING.
				save = ( "".equals(filename)==false && intent.getBooleanExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) );
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, orig_pl.id);
					pl = null;
					return;
				}
				else if ( orig_pl==null || ((res=getResources())==null) )
					pl = null;
				else if ((expander=new Playlist.PlaylistBuilder(orig_pl.id, orig_pl.title)) != null) {
					urls=res.getStringArray(urls_res_id);
					titles=res.getStringArray(titles_res_id);
					descriptions=res.getStringArray(descriptions_res_id);
					mediatypes = res.getStringArray(mediatypes_res_id);
					expander.createdAt = orig_pl.createdAt;
					expander.baseUrl = orig_pl.baseUrl;
					expander.description = orig_pl.description;
					expander.options = orig_pl.options;
					pl = expander.expand(urls, titles, descriptions, mediatypes).complete();
				}
				else
					pl = null;
	
				if (expander!=null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
				}
				else if (pl==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
				else {
					setStatus(PlaylistStatus.EXPANDED);
					if (pl != null) {
						Intent			notificationIntent = new Intent();
						notificationIntent.setAction("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE writes
						// the expanded form.
						loadedPlaylist = pl;
						notificationIntent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.PLAYLIST_ID", pl.id);
						sendBroadcast(notificationIntent);
					}
					if (save)
						savePlaylist(pl, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.action.SAVE".equals(action)) {
			String		filename;
			
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME");

			// Saves whatever LOAD or EXPAND left in loadedPlaylist; if there is none, the result
			// is ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
		}
		else if ("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String		action = intent.getAction();
			
			// CANCEL is handled here because onHandleIntent runs queued intents one at a time and
			// would only see it after the current job ends. The intent still goes to super and is
			// ignored there.
			if ("com.teldeto.bharatanenenumoviesong.Audio304521.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader!=null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander!=null)
					expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
