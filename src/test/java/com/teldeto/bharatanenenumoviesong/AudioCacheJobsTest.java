/*
 * Robolectric tests that start AudioCacheService with action intents built from P plus
 * "AudioCache.action." and a name. They check the cached files, the CacheState values and the
 * ordered broadcasts that sent() collects. setUp clears finished and .part files for all four URIs
 * before each test, since the cache directory under java.io.tmpdir outlives a run. Static helpers
 * take the Host so other test classes can drive the cache the same way.
 */
package com.teldeto.bharatanenenumoviesong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.teldeto.bharatanenenumoviesong.CacheItem.CacheState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The audio cache's jobs: AudioCacheService driven by its intents, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheJobsTest {
  /**
   * Common prefix of actions, broadcasts and extras.
   */
  static final String P = "com.teldeto.bharatanenenumoviesong.";
  static final String TRACK = "http://localhost:8765/music/track.wav";
  static final String STREAM = "http://localhost:8765/stream";
  static final String HTML = "http://localhost:8765/7.html";
  static final String NOPE = "http://localhost:8765/nope.wav";
  /**
   * Expected parent directory of every cached file.
   */
  static final File DIR = new File(System.getProperty("java.io.tmpdir"), "audiocache");

  Host host;
  AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    StandInServer.shared();
    host = new Host();
    cache = host.service(AudioCacheService.class);
    // Removes leftovers of earlier runs, so no test finds a URI already cached before it
    // downloads.
    for (String uri : new String[] {TRACK, STREAM, HTML, NOPE}) {
      new File(cache.makePath(uri)).delete();
      new File(cache.makePath(uri) + ".part").delete();
    }
  }

  static Intent action(Host host, String action) {
    return new Intent(host.app, AudioCacheService.class).setAction(P + "AudioCache.action." + action);
  }

  Intent action(String action) {
    return action(host, action);
  }

  static void start(Host host, Intent intent) throws Exception {
    host.app.startService(intent);
    // In Robolectric startService only records the intent; host.deliver() is needed before results
    // can be checked.
    host.deliver();
  }

  /** The AudioCache broadcasts sent since the last call, a status change with its state. */
  static List<String> sent(Host host) {
    final List<String> sent = new ArrayList<>();
    for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
      final String action = intent.getAction();
      if (action.startsWith(P + "AudioCache.broadcast.")) {
        final String status = intent.getStringExtra(P + "extra.STATUS");
        sent.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
      }
    }
    shadowOf(host.app).clearBroadcastIntents();
    return sent;
  }

  @Test
  public void downloadStoresTheServersFileThenFindsItInTheCache() throws Exception {
    // AUTOPLAY must come back on the last broadcast, as the check below expects.
    start(host, action("DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK).putExtra(P + "extra.AUTOPLAY", true));
    final File file = new File(cache.getPath(TRACK));
    assertEquals(DIR, file.getParentFile());
    // Reads the reference file relative to the working directory, so the test must run from the
    // project root.
    assertArrayEquals(Files.readAllBytes(new File("stubs/server/music/track.wav").toPath()),
        Files.readAllBytes(file.toPath()));
    assertTrue(cache.isCached(TRACK));
    assertEquals(CacheState.DOWNLOADED, cache.getStatus(TRACK));
    final List<Intent> intents = shadowOf(host.app).getBroadcastIntents();
    assertTrue(intents.get(intents.size() - 1).getBooleanExtra(P + "extra.AUTOPLAY", false));
    assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
        "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), sent(host));
    // A second download of a cached track skips queueing and downloading and reports only READY
    // and ALREADY_IN_CACHE.
    start(host, action("DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK));
    assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), sent(host));
    assertTrue(cache.isCached(TRACK));
  }

  @Test
  public void htmlAnswerOrMissingFileIsAnError() throws Exception {
    for (String uri : new String[] {HTML, NOPE}) {
      start(host, action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
      assertEquals(CacheState.ERROR, cache.getStatus(uri));
      assertFalse(cache.isCached(uri));
      assertFalse(new File(cache.getPath(uri)).exists());
      assertFalse(new File(cache.getPath(uri) + ".part").exists());
      final List<Intent> intents = shadowOf(host.app).getBroadcastIntents();
      final Intent error = intents.get(intents.size() - 1);
      assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
      assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(uri));
      // sent() clears the log, so the second URI's pass sees only its own broadcasts.
      assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE ERROR", "ERROR"), sent(host));
    }
  }

  @Test
  public void cancelStopsARunningDownload() throws Exception {
    // The stream never ends: hand the intents over without waiting for the download.
    cache.onStartCommand(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", STREAM), 0, 1);
    // The cache hands the download to FileDownloader by starting it; the test takes that intent
    // with getNextStartedService and passes it on by hand with distinct start ids.
    final FileDownloader downloader = host.service(FileDownloader.class);
    downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
    // Polls until the download is running, so the cancel hits a live transfer rather than a queued
    // one.
    Host.waitFor(() -> cache.getStatus(STREAM) == CacheState.DOWNLOADING);
    cache.cancelDownload(STREAM);
    // The cancel reaches the downloader as another start intent, which must be delivered for the
    // status to reach CANCELLED.
    downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 3);
    Host.waitFor(() -> cache.getStatus(STREAM) == CacheState.CANCELLED);
    assertFalse(cache.isCached(STREAM));
    assertFalse(new File(cache.getPath(STREAM)).exists());
    assertFalse(new File(cache.getPath(STREAM) + ".part").exists());
  }

  @Test
  public void deleteRemovesTheCachedFile() throws Exception {
    start(host, action("DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK));
    final File file = new File(cache.getPath(TRACK));
    // Drops the download's broadcasts so the final assertion sees only those from the delete.
    sent(host);
    start(host, action("DELETE").putExtra(P + "extra.FROM_URI", TRACK));
    Host.waitFor(() -> cache.getStatus(TRACK) == CacheState.READY);
    assertFalse(file.exists());
    assertFalse(cache.isCached(TRACK));
    assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), sent(host));
  }

  /**
   * One-line snapshot of an entry, built from contains, downloaded, state, path and size, so whole
   * entries compare in a single assertEquals.
   */
  static String item(CacheManager cache, String uri) {
    final CacheItem item = cache.getItem(uri);
    return cache.contains(uri) + " " + item.downloaded + " " + item.state + " " + cache.getPath(uri)
        + " " + item.size;
  }

  @Test
  public void savedIndexLoadsBackAndAMissingOneLoadsEmpty() throws Exception {
    // STREAM is set before loading a missing file and must then be gone, showing that a load
    // replaces the index and a missing file gives an empty one.
    cache.setStatus(STREAM, CacheState.QUEUED);
    start(host, action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "none.dat"));
    assertFalse(cache.contains(STREAM));
    cache.setStatusAndSize(TRACK, 1234, CacheState.DOWNLOADED);
    cache.setPath(TRACK, "/a/b.wav");
    cache.setDownloaded(TRACK, true);
    cache.setStatus(HTML, CacheState.CANCELLED);
    final String track = item(cache, TRACK);
    final String html = item(cache, HTML);
    sent(host);
    start(host, action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "a.dat"));
    assertEquals(Arrays.asList("SAVED"), sent(host));
    // These changes come after the save, so loading a.dat must undo them: TRACK downloaded again
    // and STREAM absent.
    cache.setDownloaded(TRACK, false);
    cache.setStatus(STREAM, CacheState.QUEUED);
    start(host, action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "a.dat"));
    assertEquals(track, item(cache, TRACK));
    assertEquals(html, item(cache, HTML));
    assertFalse(cache.contains(STREAM));
    assertTrue(sent(host).contains("LOADED"));
  }

  @Test
  public void switchCacheSavesOneIndexAndLoadsTheOther() throws Exception {
    cache.switchCache("a.dat");
    host.deliver();
    cache.setStatusAndSize(TRACK, 99, CacheState.DOWNLOADED);
    cache.setDownloaded(TRACK, true);
    final String track = item(cache, TRACK);
    // Switching saves a.dat's entries and loads b.dat, which lacks TRACK; switching back must
    // restore TRACK exactly.
    cache.switchCache("b.dat");
    host.deliver();
    assertFalse(cache.contains(TRACK));
    cache.switchCache("a.dat");
    host.deliver();
    assertEquals(track, item(cache, TRACK));
  }
}
