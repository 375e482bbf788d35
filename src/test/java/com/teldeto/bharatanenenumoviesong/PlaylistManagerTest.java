/*
 * Drives Audio304541_PlaylistManager with LOAD, SAVE, EXPAND and CANCEL intents and reads the
 * results through its static loaded playlist and readStatus. load and loadAged put a saved file in
 * place, start LOAD through the Host and check that a playlist comes back exactly when the status
 * is FRESH. The cancel tests call onStartCommand directly while holdWorker blocks the
 * IntentService's worker thread, so CANCEL arrives while the earlier job still waits in the queue.
 * Releasing the latch and delivering then lets both run.
 */
package com.teldeto.bharatanenenumoviesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under LOAD, SAVE, EXPAND and CANCEL of Audio304541_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * The action prefix includes Audio304541 and the extra prefix does not, so the two cannot share
   * one prefix.
   */
  private static final String ACTION = "com.teldeto.bharatanenenumoviesong.Audio304541.PlaylistManager.action.";
  private static final String EXTRA = "com.teldeto.bharatanenenumoviesong.PlaylistManager.extra.";
  private static final String FILE = "Audio304541_playlist.json";
  private static final long HOUR = 3600 * 1000L;

  private final Host host = new Host();

  /**
   * Every intent names the same FILE, so all loads and saves in a test share one file in the app's
   * private storage.
   */
  private Intent intent(final String action) {
    return new Intent(ACTION + action, null, host.app, Audio304541_PlaylistManager.class)
        .putExtra(EXTRA + "FILENAME", FILE);
  }

  private Playlist sample() {
    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
    builder.path = "Audio303871/playlist_786847_702461_303871";
    builder.activityClassName = Audio303871.class.getName();
    builder.loadFromResources(host.app, R.array.Audio303871_track_files,
        R.array.Audio303871_track_titles, R.array.Audio303871_track_descriptions,
        R.array.Audio303871_track_types);
    return builder.build();
  }

  private Playlist load(final long maxAge) throws Exception {
    // Clearing the static playlist first means a non-null result can only come from this load.
    Audio304541_PlaylistManager.setLoadedPlaylist(null);
    host.app.startService(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    host.deliver();
    return Audio304541_PlaylistManager.getLoadedPlaylist();
  }

  private PlaylistStatus loadAged(final long age, final long maxAge) throws Exception {
    final Playlist playlist = sample();
    // createdAt is set age milliseconds back from now before saving, so the age LOAD sees is close
    // to age.
    playlist.createdAt = System.currentTimeMillis() - age;
    new Playlist.PlaylistLoader(playlist).save(host.app, FILE);
    final Playlist loaded = load(maxAge);
    final PlaylistStatus status = Audio304541_PlaylistManager.readStatus(host.app);
    // A playlist is handed back if and only if the status is FRESH.
    assertEquals(status == PlaylistStatus.FRESH, loaded != null);
    return status;
  }

  @Test
  public void loadTakesTheFileOnlyWithinMaxAge() throws Exception {
    // With no file saved yet, LOAD gives nothing and NOT_FOUND.
    assertNull(load(24 * HOUR));
    assertEquals(PlaylistStatus.NOT_FOUND, Audio304541_PlaylistManager.readStatus(host.app));
    // 23 h is within a 24 h limit and 25 h is not; a createdAt an hour in the future is also
    // STALE, and a limit of 0 accepts even 48 h.
    assertEquals(PlaylistStatus.FRESH, loadAged(23 * HOUR, 24 * HOUR));
    assertEquals(PlaylistStatus.STALE, loadAged(25 * HOUR, 24 * HOUR));
    assertEquals(PlaylistStatus.STALE, loadAged(-HOUR, 24 * HOUR));
    assertEquals(PlaylistStatus.FRESH, loadAged(48 * HOUR, 0));
    // A file that holds no saved playlist is a load error, not a load still running.
    try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
      out.write("not a playlist".getBytes("UTF-8"));
    }
    assertNull(load(0));
    assertEquals(PlaylistStatus.ERROR_LOADING, Audio304541_PlaylistManager.readStatus(host.app));
    assertFalse(Audio304541_PlaylistManager.isLoading(host.app));
  }

  @Test
  public void savedPlaylistLoadsBackEqual() throws Exception {
    final Playlist original = sample();
    original.title = "Songs";
    original.baseUrl = "http://localhost:8765/";
    original.description = "Three songs";
    original.options = "o";
    original.getItem(0).artist = "Artist";
    original.getItem(0).album = "Album";
    original.getItem(0).year = "2020";
    // SAVE writes the statically loaded playlist, so the playlist is put there before the intent
    // is started.
    Audio304541_PlaylistManager.setLoadedPlaylist(original);
    host.app.startService(intent("SAVE"));
    host.deliver();
    assertEquals(PlaylistStatus.SAVED, Audio304541_PlaylistManager.readStatus(host.app));

    final Playlist loaded = load(0);
    assertTrue(loaded.matches(original));
    // The folder read back is the part of path before the slash.
    assertEquals("Audio303871", loaded.folder);
    assertEquals(original.title, loaded.title);
    assertEquals(original.createdAt, loaded.createdAt);
    assertEquals(original.baseUrl, loaded.baseUrl);
    assertEquals(original.description, loaded.description);
    assertEquals(original.options, loaded.options);
    assertEquals(original.activityClassName, loaded.activityClassName);
    // Each item must come back in the same position with its description, artist, album and year.
    for (int i = 0; i < original.size(); i++) {
      final AudioItem before = original.getItem(i);
      final AudioItem after = loaded.getItem(i);
      assertTrue(after.isSameAs(before));
      assertEquals(before.description, after.description);
      assertEquals(before.artist + before.album + before.year, after.artist + after.album + after.year);
    }
  }

  /** Holds the manager's worker thread, so that CANCEL arrives while a job waits in its queue. */
  private CountDownLatch holdWorker(final Audio304541_PlaylistManager manager) throws Exception {
    // mServiceLooper is the IntentService's private worker looper; it is set only once the service
    // has been created, which host.service does.
    final Field serviceLooper = IntentService.class.getDeclaredField("mServiceLooper");
    serviceLooper.setAccessible(true);
    final Looper worker = (Looper) serviceLooper.get(manager);
    final CountDownLatch release = new CountDownLatch(1);
    // The posted task blocks the worker until the latch is counted down, so intents sent after it
    // queue behind it.
    new Handler(worker).post(new Runnable() {
      @Override
      public void run() {
        try {
          release.await();
        } catch (final InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    });
    return release;
  }

  @Test
  public void cancelDropsALoadWaitingForTheWorker() throws Exception {
    final Audio304541_PlaylistManager manager = host.service(Audio304541_PlaylistManager.class);
    final CountDownLatch release = holdWorker(manager);
    new Playlist.PlaylistLoader(sample()).save(host.app, FILE);
    Audio304541_PlaylistManager.setLoadedPlaylist(null);
    // Both intents go to onStartCommand directly, bypassing deliver, so they are queued while the
    // worker is still held; start ids 1 and 2 mimic two separate starts.
    manager.onStartCommand(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), 0, 1);
    manager.onStartCommand(intent("CANCEL"), 0, 2);
    release.countDown();
    host.deliver();
    // A valid file was saved and maxAge 0 accepts any age, yet the cancelled load must leave no
    // playlist and report CANCELLED_LOADING.
    assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio304541_PlaylistManager.readStatus(host.app));
    assertNull(Audio304541_PlaylistManager.getLoadedPlaylist());
  }

  @Test
  public void cancelReportsAnExpandWaitingForTheWorkerOnceAsCancelled() throws Exception {
    final Audio304541_PlaylistManager manager = host.service(Audio304541_PlaylistManager.class);
    final CountDownLatch release = holdWorker(manager);
    Audio304541_PlaylistManager.setLoadedPlaylist(sample());
    manager.onStartCommand(intent("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio304541_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio304541_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio304541_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio304541_track_types), 0, 1);
    manager.onStartCommand(intent("CANCEL"), 0, 2);
    release.countDown();
    host.deliver();
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio304541_PlaylistManager.readStatus(host.app));
    int errors = 0;
    // Broadcasts are counted by action suffix, and exactly one ERROR must be sent for the
    // cancelled expand.
    for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
      errors += sent.getAction().endsWith("PlaylistManager.broadcast.ERROR") ? 1 : 0;
    }
    assertEquals(1, errors);
  }
}
