/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the loaded playlist from four string-array resources, and SAVE
 * writes the loaded playlist to a file. The current playlist lives in a static field. LOAD fills
 * it, EXPAND reads and replaces it, and SAVE writes it, so LOAD or setLoadedPlaylist must come
 * before EXPAND or SAVE. Each step records its progress through setStatus in SharedPreferences,
 * where the static helpers read it from any context, and reports its outcome by broadcast. CANCEL
 * is caught on the main thread in onStartCommand, which flags and cancels the running loader or
 * builder and stops the service.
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

public class Audio304541_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast copy
     * it into their STATUS extra, and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can cancel
     * the work the worker thread is doing.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only onStartCommand sets this, and nothing here clears it. After a CANCEL, later LOAD and
     * EXPAND handling on the same instance reports a cancelled state.
     */
    private volatile boolean cancelled;

    public Audio304541_PlaylistManager() {
        super("Audio304541_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return Audio304541_PlaylistManager.loadedPlaylist;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, or reported cancelled or failed
     * after open. A failed load gives ERROR_LOADING; in the cancelled case no status is set here,
     * and the caller reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load starts so that a CANCEL arriving during the read can
        // mark this loader cancelled.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader!=null) {
            try {
                // Taken before the load, so the age is measured from when the request began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // A zero or negative max age turns off the freshness check. For example, with
                    // the default 86400000 ms, a file modified 2 hours earlier has an age of
                    // 7200000, which is FRESH, while one modified 25 hours earlier is STALE and
                    // null is returned.
                    boolean loadFreshOnly = maxAgeMillis>0;
                    long age = now-this.loader.lastModified;
                    // a positive max age rejects files that are too old or dated in the future
                    if ((!loadFreshOnly) || (age>=0 && age<=maxAgeMillis)) {
                        playlist = this.loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fileNotFoundException) {
                // The missing file leaves the playlist null, so onHandleIntent sends
                // PLAYLIST_NOT_LOADED with NOT_FOUND as its status.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file that setStatus writes, so any ContextWrapper in the process,
     * such as an activity, can poll the service's progress. It returns UNKNOWN if no status was
     * ever stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio304541_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException during the write gives
     * ERROR_SAVING and an ERROR broadcast with the filename. Success gives SAVED and a
     * PLAYLIST_SAVED broadcast that carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean badArgs = playlist==null || filename==null || "".equals(filename);
        if (!badArgs) {
            // SAVING is recorded before the loader is swapped in, so onDestroy, which skips the
            // loader while the status is SAVING, does not cancel a write in progress.
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader!=null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    badArgs = true;
                }
            }
        }
        if (badArgs) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * The in-memory field is set first. commit writes synchronously, so once this returns,
     * readStatus on another thread sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name()).commit();
            }
        }
    }

    /**
     * filename and playlistId are each omitted when null. The STATUS extra
     * carries the current status, so setStatus must be called first to tell receivers which error
     * occurred.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) { return readStatus(contextWrapper)==PlaylistStatus.EXPANDING; }

    /**
     * EXPANDING counts as both loading and saving, so a caller polling isLoading or isSaving sees
     * the expand step as busy.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) { PlaylistStatus status = readStatus(contextWrapper); return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING; }

    static boolean isSaving(final ContextWrapper contextWrapper) { PlaylistStatus status = readStatus(contextWrapper); return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING; }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Marks a running load or save as cancelled unless the status is SAVING, in which case a
        // save is left to finish. A builder that is pending or running is cancelled either way.
        if (this.status!=PlaylistStatus.SAVING && this.loader!=null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander!=null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Called on the worker thread for each queued intent in turn. A CANCEL intent reaches here
        // as well, after onStartCommand has already acted on it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME");
                // The default max age of 86400000 ms is 24 hours. Pass zero or a negative value to
                // accept a file of any age.
                long maxAgeMillis = intent.getLongExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // A cancel can come from three places: the flag, the loader or the builder. If
                    // any of them is set, a CANCELLED_LOADING error is sent instead of a loaded or
                    // not-loaded broadcast.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // The static field is set before sendBroadcast, so a receiver
                                // calling getLoadedPlaylist gets the new playlist.
                                Audio304541_PlaylistManager.loadedPlaylist = playlist;
                                broadcast.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(broadcast);
                            }
                        } else {
                            // The STATUS extra carries whatever loadPlaylist recorded, such as
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            broadcast.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcast);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    // A LOAD with a missing or empty filename never touches the loader.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.action.EXPAND".equals(action)) {
                // Works on the loaded playlist only. With no LOAD or setLoadedPlaylist beforehand,
                // it ends as ERROR_EXPANDING with no id.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio304541_PlaylistManager.loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id is 0 when its extra is absent.
                    int filesResId = intent.getIntExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrsResId = intent.getIntExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String outputFilename = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving whatever the flag says. A null filename
                    // passes this test, so if the flag is true, savePlaylist gets null and reports
                    // ERROR_SAVING.
                    boolean saveAfter = !"".equals(outputFilename);
                    if (saveAfter) {
                        saveAfter = intent.getBooleanExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel received before expansion starts is reported at once and nothing is
                    // built.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder keeps the loaded playlist's id and title, so the
                            // expanded playlist replaces it under the same id.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descrs = resources.getStringArray(descrsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = this.expander;
                                // The expanded playlist starts from the loaded one's createdAt, baseUrl,
                                // description and options, and then takes the entries from the
                                // resource arrays.
                                builder.createdAt = playlist.createdAt;
                                builder.baseUrl = playlist.baseUrl;
                                builder.description = playlist.description;
                                builder.options = playlist.options;
                                // All four arrays are read from resources before expand, and
                                // complete then produces the finished playlist.
                                expandedPlaylist = builder.expand(files, titles, descrs, types).complete();
                            }
                        }
                    }
                    // A cancelled builder takes priority over its result, so a cancel during
                    // expansion is reported even if a playlist came back.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist is stored before the broadcast, so receivers
                            // see it through getLoadedPlaylist, and a later SAVE writes it.
                            Audio304541_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.sendBroadcast(broadcast);
                        }
                        // The status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING. PLAYLIST_EXPANDED has already been sent by this point.
                        if (saveAfter) {
                            this.savePlaylist(expandedPlaylist, outputFilename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null loaded playlist or a missing filename ends as ERROR_SAVING with an ERROR
                // broadcast.
                this.savePlaylist(Audio304541_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.FILENAME"));
            } else {
                // cancelling is handled in onStartCommand
                "com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
