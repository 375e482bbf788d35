/*
 * Keeps an in-memory map of audio cache entries keyed by source URI, and coordinates separate
 * services that download files, save that map to a file and load it back. Work starts by handing
 * intents to those services, and their results return as broadcasts to three inner receivers,
 * which update the map and the in-flight save and load state and then re-broadcast under this
 * service's own actions. Switching caches is ordered: the loaded cache is saved first, and the new
 * name waits in a queue until the save reports back. Status changes are broadcast and passed to
 * one optional listener, and the CacheManager methods delegate to the current map, returning
 * defaults once it is gone.
 */
package com.teldeto.bharatanenenumoviesong;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings({"unused", "WeakerAccess", "SameParameterValue", "UnusedReturnValue"})
public class AudioCacheService extends Service implements CacheManager {
    // The current map that every CacheManager call delegates to. A load replaces it with the map
    // carried in the loader's reply, and onDestroy sets it to null. saveCache casts it to
    // AudioCacheMap, so it must stay that type.
    private CacheManager mCache;
    // Name of the file the current map came from. Empty means nothing has been loaded, which makes
    // switchCache load directly instead of saving first. onDestroy saves under this name.
    private String mLoadedName = "";
    // The single outside listener; setListener replaces it, and both status callbacks skip it
    // while it is null.
    private CacheManager.StatusListener mListener;

    private AudioCacheService.AudioCacheSaverReceiver mSaverReceiver;
    // Set while a save started by saveCache awaits its reply.
    private boolean     mSaving;
    // Name of the save in flight. Saver replies with any other name are ignored, and a repeat save
    // of this name is refused until it is cleared.
    private String      mSavingName;

    private AudioCacheService.AudioCacheLoaderReceiver mLoaderReceiver;
    private boolean mLoading;
    // Name of the load in flight; only a loader reply with this exact name is acted on.
    private String  mLoadingName;

    @SuppressWarnings("SpellCheckingInspection")
    private FileDownloaderReceiver mDownloaderReceiver;

    // Cache name waiting for the current save to finish. The saver receiver starts its load on any
    // save outcome, and an empty value means nothing is queued.
    private String mQueuedLoadName = "";
    private final Handler mHandler    = new Handler();

    // Creates a map here so mCache is non-null even before onCreate runs.
    public AudioCacheService() {
        super();
        mCache = new AudioCacheMap();
    }

    @SuppressWarnings("WeakerAccess")
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.teldeto.bharatanenenumoviesong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && mCache.contains(uri)) {
                    final String path = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.TO_PATH");
                    mCache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(uri, path);
                }
            }

            if ("com.teldeto.bharatanenenumoviesong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && mCache.contains(uri)) {
                    final String path = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.TO_PATH");
                    // The downloaded flag is set before the status, so it is already true when the
                    // status change is reported.
                    mCache.setDownloaded(uri, true);
                    mCache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.teldeto.bharatanenenumoviesong.extra.AUTOPLAY", false);
                    broadcastDownloaded(uri, path, autoplay);
                }
            } else if ("com.teldeto.bharatanenenumoviesong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && mCache.contains(uri)) {
                    mCache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.teldeto.bharatanenenumoviesong.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && mCache.contains(uri)) {
                    mCache.setStatus(uri, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.ERROR_MESSAGE");
                    // With a message, the error is re-sent under this service's ERROR action along
                    // with the failing URI; without one, broadcastError sends an empty FILE and no
                    // message.
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setPackage(getPackageName());
                        errorIntent.setAction("com.teldeto.bharatanenenumoviesong.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.teldeto.bharatanenenumoviesong.extra.ERROR_MESSAGE", error);
                        errorIntent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FILE", uri);
                        sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    // Handles the saver's replies for the save named in mSavingName.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @SuppressWarnings("WeakerAccess")
        public AudioCacheSaverReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.teldeto.bharatanenenumoviesong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.FILENAME");
                // Whichever outcome arrives (saved, cancelled or error), the save state is cleared
                // and any queued load starts. A switch therefore goes ahead even when the save
                // fails. Example: loaded a.dat, switchCache("b.dat"); SAVED for a.dat arrives, and
                // startLoad("b.dat") runs.
                if (name != null && name.equals(mSavingName)) {
                    broadcastSaved(name);
                    mSaving = false;
                    mSavingName = "";
                    if (mQueuedLoadName != null && mQueuedLoadName.length() > 0) {
                        startLoad(mQueuedLoadName);
                        mQueuedLoadName = "";
                    }
                }
            } else if ("com.teldeto.bharatanenenumoviesong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.FILENAME");
                if (file != null && file.equals(mSavingName)) {
                    broadcastCancelled(file);
                    mSaving = false;
                    mSavingName = "";
                    if (mQueuedLoadName != null && mQueuedLoadName.length() > 0) {
                        startLoad(mQueuedLoadName);
                        mQueuedLoadName = "";
                    }
                }
            } else if ("com.teldeto.bharatanenenumoviesong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.FILENAME");
                if (file != null && file.equals(mSavingName)) {
                    broadcastError();
                    mSaving = false;
                    mSavingName = "";
                    if (mQueuedLoadName != null && mQueuedLoadName.length() > 0) {
                        startLoad(mQueuedLoadName);
                        mQueuedLoadName = "";
                    }
                }
            }
        }
    }

    // Handles the loader's replies for the load named in mLoadingName, replacing the whole map on
    // success.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @SuppressWarnings("WeakerAccess")
        public AudioCacheLoaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.teldeto.bharatanenenumoviesong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String name = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.FILENAME");
                if (name != null && name.equals(mLoadingName)) {
                    mLoadedName = name;
                    // The map is swapped for the object parcelled in the reply. Nothing carries
                    // the old map's listener over, so a new one is attached below.
                    mCache = (AudioCacheMap) intent.getParcelableExtra("com.teldeto.bharatanenenumoviesong.extra.AUDIO_CACHE");
                    if (name.equals(mQueuedLoadName)) {
                        mQueuedLoadName = "";
                    }

                    mCache.setListener(new CacheManager.StatusListener() {
                        @Override
                        public void onStatusChanged(String file, CacheItem.CacheState newStatus) {
                            broadcastStatus(file, newStatus);
                            //noinspection Duplicates
                            if (mListener != null) {
                                mListener.onStatusChanged(file, newStatus);
                            }
                        }
                    });
                    // The broadcast reads mLoadingName, so it must go out before that name is
                    // cleared.
                    broadcastLoaded(mLoadingName);
                    mLoading = false;
                    mLoadingName = "";
                }
            } else if ("com.teldeto.bharatanenenumoviesong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.FILENAME");
                // On cancel or error, mLoadedName and mCache are left unchanged, so the previous
                // cache stays in use.
                if (file != null && file.equals(mLoadingName)) {
                    broadcastCancelled(file);
                    mLoading = false;
                    mLoadingName = "";
                }
            } else if ("com.teldeto.bharatanenenumoviesong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.FILENAME");
                if (file != null && file.equals(mLoadingName)) {
                    broadcastError();
                    mLoading = false;
                    mLoadingName = "";
                }
            }
        }
    }

    // On API 33 and later, receivers registered at runtime must declare whether they are exported;
    // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach them. Older versions use the
    // plain overload.
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    // Starts AudioCacheSaver with the current map and the target name and records the save as in
    // flight. Empty or null names do nothing, and so does a name that is already being saved. The
    // reply arrives at AudioCacheSaverReceiver.
    private void saveCache(String name) {
        if (name != null && name.length() > 0 && mCache != null
                && !name.equals(mSavingName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.AUDIO_CACHE", (AudioCacheMap) mCache);
            intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FILENAME", name);
            mSaving = true;
            mSavingName = name;
            startService(intent);
        }
    }

    // Starts AudioCacheLoader for the name and records the load as in flight. The map itself
    // arrives later in the LOADED reply. A name that is already loading is not started twice, and
    // starting the queued name clears the queue.
    final void startLoad(String name) {
        if (name != null && name.length() > 0 && mCache != null
                && !name.equals(mLoadingName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FILENAME", name);
            mLoading = true;
            mLoadingName = name;
            startService(intent);
            if (name.equals(mQueuedLoadName)) {
                mQueuedLoadName = "";
            }
        }
    }

    // When nothing is loaded, this loads right away. For a different name, it queues that name and
    // saves the current one first. For the same name, it only clears the queue.
    public final void switchCache(String newName) {
        if (newName.length() > 0) {
            if (mLoadedName == null || mLoadedName.length() == 0) {
                startLoad(newName);
            } else if (!newName.equals(mLoadedName)) {
                // save the current cache first; the new one is loaded once saving ends
                mQueuedLoadName = newName;
                saveCache(mLoadedName);
            } else {
                mQueuedLoadName = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new ServiceBinder built around this service for the binding client.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The constructor already made a map, so this replaces only a null map or the shared EMPTY
        // instance.
        if (mCache == null || mCache == AudioCacheMap.EMPTY) {
            mCache = new AudioCacheMap();
        }

        // Each status change in the map becomes a STATUS_CHANGE broadcast and is then passed to
        // the outside listener if one is set.
        mCache.setListener(new CacheManager.StatusListener() {
            @Override
            public void onStatusChanged(String file, CacheItem.CacheState newStatus) {
                broadcastStatus(file, newStatus);
                //noinspection Duplicates
                if (mListener != null) {
                    mListener.onStatusChanged(file, newStatus);
                }
            }
        });

        // Each receiver is created and registered only while its field is null, so the receivers
        // are set up once. onDestroy unregisters them and sets the fields back to null.
        if (mDownloaderReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.teldeto.bharatanenenumoviesong.FileDownloader.broadcast.DOWNLOADED");
            iFilter.addAction("com.teldeto.bharatanenenumoviesong.FileDownloader.broadcast.DOWNLOADING");
            iFilter.addAction("com.teldeto.bharatanenenumoviesong.FileDownloader.broadcast.CANCELLED");
            iFilter.addAction("com.teldeto.bharatanenenumoviesong.FileDownloader.broadcast.ERROR");
            // The DEFAULT category matches the category added to every broadcast this app's
            // helpers send.
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mDownloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (mDownloaderReceiver != null) {
                registerLocalReceiver(mDownloaderReceiver, iFilter);
            }
        }

        if (mSaverReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.teldeto.bharatanenenumoviesong.AudioCacheSaver.broadcast.SAVED");
            iFilter.addAction("com.teldeto.bharatanenenumoviesong.AudioCacheSaver.broadcast.CANCELLED");
            iFilter.addAction("com.teldeto.bharatanenenumoviesong.AudioCacheSaver.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mSaverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (mSaverReceiver != null) {
                registerLocalReceiver(mSaverReceiver, iFilter);
                // The save and load state is reset when the receivers are registered, so no
                // earlier name blocks a new request.
                mSaving = false;
                mSavingName = "";
            }
        }

        if (mLoaderReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.teldeto.bharatanenenumoviesong.AudioCacheLoader.broadcast.LOADED");
            iFilter.addAction("com.teldeto.bharatanenenumoviesong.AudioCacheLoader.broadcast.CANCELLED");
            iFilter.addAction("com.teldeto.bharatanenenumoviesong.AudioCacheLoader.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mLoaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (mLoaderReceiver != null) {
                registerLocalReceiver(mLoaderReceiver, iFilter);
                mLoading = false;
                mLoadingName = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // START needs no work because delivering the intent has already created the service. Save
        // and load fall back to a fixed file name when FILENAME is missing or empty.
        if (action.equals("com.teldeto.bharatanenenumoviesong.AudioCache.action.START")) {
        } else if (action.equals("com.teldeto.bharatanenenumoviesong.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.FILENAME");
            if (name == null || name.length() == 0) {
                name = "com.teldeto.bharatanenenumoviesong_cache.dat";
            }
            saveCache(name);
        } else if (action.equals("com.teldeto.bharatanenenumoviesong.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.FILENAME");
            if (name == null || name.length() == 0) {
                name = "com.teldeto.bharatanenenumoviesong_cache.dat";
            }
            // This calls startLoad directly, not switchCache, so the cache in memory is not saved
            // before it is replaced.
            startLoad(name);
        } else if (action.equals("com.teldeto.bharatanenenumoviesong.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.teldeto.bharatanenenumoviesong.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI"),
                    intent.getBooleanExtra("com.teldeto.bharatanenenumoviesong.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.teldeto.bharatanenenumoviesong.extra.AUTOPLAY", false));
        } else if (action.equals("com.teldeto.bharatanenenumoviesong.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
        // intents arrive.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so that save's reply is not
        // handled here.
        if (mDownloaderReceiver != null) {
            unregisterReceiver(mDownloaderReceiver);
            mDownloaderReceiver = null;
        }

        if (mSaverReceiver != null) {
            unregisterReceiver(mSaverReceiver);
            mSaverReceiver = null;
            mSaving = false;
            mSavingName = "";
        }

        if (mLoaderReceiver != null) {
            unregisterReceiver(mLoaderReceiver);
            mLoaderReceiver = null;
            mLoading = false;
            mLoadingName = "";
        }

        // Saves the loaded cache one last time; with no loaded name, saveCache does nothing. The
        // listener is detached and the map set to null, so the delegating methods below return
        // their defaults afterwards.
        saveCache(mLoadedName);
        if (mCache != null) {
            mCache.setListener(null);
        }
        mCache = null;
    }

    @Override
    public final String getCacheDirPath() {
        // Each method from here on forwards to mCache and guards against null: getters return an
        // empty string, CacheItem.empty(), NONE or false, and setters do nothing.
        return (mCache != null) ? mCache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(final CacheManager.StatusListener listener) {
        mListener = listener;
    }

    @Override
    public final void setSize(final String uri, final int newSize) {
        if (mCache != null) {
            mCache.setSize(uri, newSize);
        }
    }

    @Override
    public final void setStatusAndSize(final String uri, final int newSize,
                                       final CacheItem.CacheState newStatus) {
        if (mCache != null) {
            mCache.setStatusAndSize(uri, newSize, newStatus);
        }
    }

    @Override
    public final void setStatus(final String uri, final CacheItem.CacheState newStatus) {
        if (mCache != null) {
            mCache.setStatus(uri, newStatus);
        }
    }

    @Override
    public final void setPath(final String uri, final String newPath) {
        if (mCache != null) {
            mCache.setPath(uri, newPath);
        }
    }

    @Override
    public final void setDownloaded(final String uri, final boolean downloaded) {
        if (mCache != null) {
            mCache.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final CacheItem getItem(final String uri) {
        return (mCache != null) ? mCache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean contains(final String uri) {
        return (mCache != null) && mCache.contains(uri);
    }

    @Override
    public final boolean isCached(final String uri) {
        return (mCache != null) && mCache.isCached(uri);
    }

    @Override
    public final CacheItem.CacheState getStatus(final String uri) {
        return (mCache != null) ? mCache.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(final String uri) {
        return (mCache != null) ? mCache.getPath(uri) : "";
    }

    @Override
    public final String getLocalName(final String uri) {
        return (mCache != null) ? mCache.getLocalName(uri) : "";
    }

    @Override
    public final String makePath(final String uri) {
        return (mCache != null) ? mCache.makePath(uri) : "";
    }

    // Returns true if the file is already present or a download was started, and false for an
    // empty URI, no map, or caching turned off. A cached entry whose file still exists is marked
    // READY and announced as ALREADY_IN_CACHE, even when caching is disabled. A cached entry whose
    // file is missing falls through and is downloaded again.
    public final boolean startDownload(final String uri, boolean overwrite,
                                       final boolean autoplay) {
        if (mCache != null && uri != null && uri.length() > 0) {
            // Passing overwrite as true skips this check, so a new download always starts.
            if (!overwrite && mCache.isCached(uri)) {
                String path = mCache.getPath(uri);
                File f = new File(path);
                if (f != null && f.exists()) {
                    mCache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path, autoplay);
                    return true;
                }
            }
            if (!CachePrefs.isCachingEnabled()) {
                return false;
            }

            // The status is set to QUEUED before the downloader starts; its DOWNLOADING broadcast
            // later moves the entry on.
            mCache.setStatus(uri, CacheItem.CacheState.QUEUED);

            // Creates the cache directory and any missing parents so the downloader has a place to
            // write.
            new File(mCache.getCacheDirPath()).mkdirs();

            final Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI", uri);
            // A fresh path is stored before it is read back for TO_PATH, so the map and the
            // downloader agree on where the file goes.
            mCache.setPath(uri, mCache.makePath(uri));
            intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.TO_PATH", mCache.getPath(uri));
            intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.AUTOPLAY", autoplay);
            // The downloader always receives OVERWRITE as false; the overwrite argument only
            // decides whether the cache check above runs.
            intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.OVERWRITE", false);
            // Tells the downloader not to accept text/html responses for this URI.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.teldeto.bharatanenenumoviesong.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);
            startService(intent);

            return true;
        }

        return false;
    }

    // Only a DOWNLOADING entry sends a CANCEL request to FileDownloader. The entry's status
    // changes when the downloader's CANCELLED broadcast arrives, not here.
    public final void cancelDownload(final String uri) {
        if (mCache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = mCache.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED) {
                // queued items are left alone
            } else if (status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.teldeto.bharatanenenumoviesong.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    // Returns true for any entry the map reports as cached while caching is enabled, even if its
    // path is empty; otherwise it returns false. An existing file is deleted asynchronously by
    // FileDeleteTask, and the result arrives in the callback.
    public final boolean deleteItem(final String uri) {
        if (mCache != null && uri != null && uri.length() > 0) {
            if (CachePrefs.isCachingEnabled()) {
                if (mCache.isCached(uri)) {
                    final String path = mCache.getPath(uri);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f != null && f.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                @Override
                                public void onResult(final boolean success) {
                                    // On success, the entry is marked not downloaded and READY
                                    // before DELETED is broadcast. These calls use the service's
                                    // null-checked setters, not mCache directly.
                                    if (success) {
                                        setDownloaded(uri, false);
                                        setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastFileDeleted(uri, path);
                                    } else {
                                        // On failure, the error broadcast carries the URI and a
                                        // message formatted with the path.
                                        broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // File is already gone, so update the audiocache metadata
                            mCache.setDownloaded(uri, false);
                            mCache.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    // Every broadcast helper sets this app's package, so delivery stays inside the app, and adds
    // the DEFAULT category that the app's filters expect. The status is sent as the enum
    // constant's name.
    void broadcastStatus(final String uri, final CacheItem.CacheState newStatus) {
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("com.teldeto.bharatanenenumoviesong.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.STATUS", newStatus.name());
        intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FILE", uri);
        sendBroadcast(intent);
    }

    void broadcastError(final String uri, final String msg) {
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("com.teldeto.bharatanenenumoviesong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FILE", uri);
        sendBroadcast(intent);
    }

    // Sends an error with an empty FILE and no message, for failures that have no text from the
    // service that reported them.
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("com.teldeto.bharatanenenumoviesong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FILE", "");
        sendBroadcast(intent);
    }

    // Used for cancelled saves and cancelled loads alike; FILENAME tells the receiver which one.
    final void broadcastCancelled(final String outFile) {
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("com.teldeto.bharatanenenumoviesong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FILENAME", outFile);
        sendBroadcast(intent);
    }

    void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("com.teldeto.bharatanenenumoviesong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("com.teldeto.bharatanenenumoviesong.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    void broadcastDownloading(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("com.teldeto.bharatanenenumoviesong.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI", uri);
        intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    // The autoplay flag passes through from the original download request via the downloader, so
    // listeners can decide whether to play.
    void broadcastDownloaded(final String uri, final String path, final boolean autoplay) {
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("com.teldeto.bharatanenenumoviesong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI", uri);
        intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.TO_PATH", path);
        intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    // Sent in place of DOWNLOADED when startDownload finds the file already on disk, with the same
    // extras.
    void broadcastAlreadyInCache(final String uri, final String path, final boolean autoplay) {
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("com.teldeto.bharatanenenumoviesong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI", uri);
        intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.TO_PATH", path);
        intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    // Sent only after FileDeleteTask reports success.
    void broadcastFileDeleted(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("com.teldeto.bharatanenenumoviesong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI", uri);
        intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.TO_PATH", path);
        sendBroadcast(intent);
    }
}
