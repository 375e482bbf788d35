/*
 * Checks the audio cache's building blocks and failure paths: AudioCacheMap's setters, listener,
 * snapshots and parcel round trip, then AudioCacheService driven through the Host by DOWNLOAD,
 * DELETE and LOAD_CACHE intents. The service tests share the constants and helpers imported from
 * AudioCacheJobsTest. Each one reads the outcome back from the service's status and cached flag or
 * from the broadcasts it sends. Files made on disk are removed in finally blocks, so later tests
 * start without them.
 */
package com.teldeto.bharatanenenumoviesong;

import static com.teldeto.bharatanenenumoviesong.AudioCacheJobsTest.NOPE;
import static com.teldeto.bharatanenenumoviesong.AudioCacheJobsTest.P;
import static com.teldeto.bharatanenenumoviesong.AudioCacheJobsTest.TRACK;
import static com.teldeto.bharatanenenumoviesong.AudioCacheJobsTest.action;
import static com.teldeto.bharatanenenumoviesong.AudioCacheJobsTest.item;
import static com.teldeto.bharatanenenumoviesong.AudioCacheJobsTest.sent;
import static com.teldeto.bharatanenenumoviesong.AudioCacheJobsTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.teldeto.bharatanenenumoviesong.CacheItem.CacheState;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the audio cache's jobs rest on, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {

  /**
   * Each setter on its own must create a missing entry, yet only the two that set a state report
   * to the listener, so heard ends with exactly the d and e lines in call order.
   */
  @Test
  public void settersCreateEntriesAndStatusChangesReachTheListener() {
    final AudioCacheMap map = new AudioCacheMap();
    final List<String> heard = new ArrayList<>();
    map.setListener((uri, state) -> heard.add(uri + " " + state));
    map.setSize("a", 5);
    map.setPath("b", "/b");
    map.setDownloaded("c", true);
    map.setStatus("d", CacheState.QUEUED);
    map.setStatusAndSize("e", 7, CacheState.DOWNLOADING);
    for (String uri : new String[] {"a", "b", "c", "d", "e"}) {
      assertTrue(uri, map.contains(uri));
    }
    assertEquals(Arrays.asList("d QUEUED", "e DOWNLOADING"), heard);
    // the downloaded flag and the state are apart
    map.setDownloaded("d", true);
    assertEquals(CacheState.QUEUED, map.getStatus("d"));
    // getItem is a snapshot
    map.getItem("d").state = CacheState.ERROR;
    assertEquals(CacheState.QUEUED, map.getStatus("d"));
    assertFalse(map.getLocalName(TRACK).equals(map.getLocalName(NOPE)));
  }

  // Robolectric hands intents over without parcelling them, so SAVE/LOAD don't cover this.
  @Test
  public void mapSurvivesAParcel() {
    final AudioCacheMap map = new AudioCacheMap();
    map.setStatusAndSize("a", 3, CacheState.DOWNLOADED);
    map.setPath("a", "/a.wav");
    map.setDownloaded("a", true);
    map.setStatus("b", CacheState.STOPPED);
    final Parcel parcel = Parcel.obtain();
    map.writeToParcel(parcel, 0);
    // The parcel has to be rewound to its start after writing, or createFromParcel would begin
    // reading at the end of the data.
    parcel.setDataPosition(0);
    final AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    // c was never set in either map, so the loop also checks that a missing entry reads back the
    // same after the trip.
    for (String uri : new String[] {"a", "b", "c"}) {
      assertEquals(item(map, uri), item(copy, uri));
    }
  }

  /**
   * A file already at the path makePath gives for NOPE must end DOWNLOADED and cached with its
   * three bytes unchanged, which shows the service took the file as it stood instead of writing a
   * download over it.
   */
  @Test
  public void existingFileIsReportedWithoutFetching() throws Exception {
    StandInServer.shared();
    final Host host = new Host();
    final AudioCacheService cache = host.service(AudioCacheService.class);
    final File file = new File(cache.makePath(NOPE));
    // The folder is created first, since Files.write does not create missing parent directories.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), new byte[] {1, 2, 3});
    try {
      start(host, action(host, "DOWNLOAD").putExtra(P + "extra.FROM_URI", NOPE));
      assertEquals(CacheState.DOWNLOADED, cache.getStatus(NOPE));
      assertTrue(cache.isCached(NOPE));
      assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
    } finally {
      file.delete();
    }
  }

  /**
   * The failed delete must surface as an ERROR broadcast whose message names the path, and it must
   * leave the entry cached.
   */
  @Test
  public void deleteThatFailsIsAnError() throws Exception {
    final Host host = new Host();
    final AudioCacheService cache = host.service(AudioCacheService.class);
    // a directory with a file in it cannot be deleted as a file
    final File dir = Files.createTempDirectory("cache").toFile();
    final File inside = new File(dir, "x");
    inside.createNewFile();
    try {
      cache.setPath(TRACK, dir.getPath());
      cache.setDownloaded(TRACK, true);
      start(host, action(host, "DELETE").putExtra(P + "extra.FROM_URI", TRACK));
      // waitFor idles the main looper until a broadcast shows up, for ten seconds at most.
      Host.waitFor(() -> !shadowOf(host.app).getBroadcastIntents().isEmpty());
      final Intent error = shadowOf(host.app).getBroadcastIntents().get(0);
      assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
      assertEquals("Unable to delete file " + dir.getPath(), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
      assertTrue(cache.isCached(TRACK));
    } finally {
      inside.delete();
      dir.delete();
    }
  }

  /**
   * A private file holding five bytes that the index reader rejects must give a single ERROR and
   * leave the entries already in the cache as they were, here TRACK still QUEUED.
   */
  @Test
  public void corruptIndexIsALoadError() throws Exception {
    final Host host = new Host();
    final AudioCacheService cache = host.service(AudioCacheService.class);
    try (FileOutputStream out = host.app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
      out.write(new byte[] {0, 0, 0, 9, 1});
    }
    cache.setStatus(TRACK, CacheState.QUEUED);
    sent(host);
    start(host, action(host, "LOAD_CACHE").putExtra(P + "extra.FILENAME", "bad.dat"));
    assertEquals(Arrays.asList("ERROR"), sent(host));
    assertEquals(CacheState.QUEUED, cache.getStatus(TRACK));
  }
}
