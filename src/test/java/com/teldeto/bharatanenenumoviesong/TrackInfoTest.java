/*
 * Checks the "Track info" context-menu dialog on all three screens: tags of bundled tracks,
 * status-page data for live streams, failures, cancelling and rotation. The ManagedDialogs shadow
 * sends showDialog, dismissDialog and removeDialog to Activity's real code, so managed dialogs
 * behave as on a device across recreate. Live-stream lookups go to a local HttpServer built by
 * serve, which records each request and can hold its response behind the gate latch, so a test can
 * rotate or cancel while a lookup is still running. Items are changed in place through reflection
 * on the screen's playlist field, and the parser and MetadataTask are also checked directly.
 */
package com.teldeto.bharatanenenumoviesong;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.teldeto.bharatanenenumoviesong.Host.choose;
import static com.teldeto.bharatanenenumoviesong.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The context-menu "Track info" dialog of the three screens, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {

  /**
   * Android's managed dialogs (host behaviour): Robolectric's ShadowActivity prepares a dialog only
   * when it creates it, does not dismiss it in removeDialog and keeps it out of the saved state.
   */
  @Implements(Activity.class)
  public static class ManagedDialogs extends ShadowActivity {
    /**
     * The activity this shadow belongs to, needed by reflector to call its real methods.
     */
    @RealObject private Activity real;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
      // The reflector's @Direct call runs Activity's own showDialog, skipping ShadowActivity's, so
      // the dialog is prepared every time it is shown.
      return reflector(Real.class, real).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
      // Runs the real dismissDialog, so a managed dialog is dismissed the way the platform does
      // it.
      reflector(Real.class, real).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
      // Runs the real removeDialog, which also dismisses the dialog, so a removed dialog does not
      // stay on screen.
      reflector(Real.class, real).removeDialog(id);
    }
  }

  @ForType(Activity.class)
  public interface Real {
    @Direct boolean showDialog(int id, Bundle args);

    @Direct void dismissDialog(int id);

    @Direct void removeDialog(int id);
  }

  /**
   * The dialog joins its lines with the platform line separator, so expected texts are built with
   * the same value.
   */
  private static final String NL = System.getProperty("line.separator");
  private static final int TRACK_INFO = R.string.audio_context_menu_track_info;
  /** Screen, its first bundled track (OGG, tagged), title and description. */
  private static final String[][] SCREENS = {
    {"Audio303871", "Audio303871/morning_song.ogg", "Morning Song", "A short bundled song."},
    {"Audio304521", "Audio304521/sunrise_melody.ogg", "Sunrise Melody", "A short bundled melody."},
    {"Audio304541", "Audio304541/opening_theme.ogg", "Opening Theme", "A short bundled theme."},
  };

  private Host host;
  /**
   * Kept so rotate can recreate the activity that open started.
   */
  private ActivityController<? extends Activity> controller;
  private HttpServer server;
  /**
   * Written by server handler threads and read by the test thread, hence a copy-on-write list.
   */
  private final List<String> requests = new CopyOnWriteArrayList<>();
  /**
   * A count of 0 leaves the gate open; a test sets 1 to hold responses until it counts down. It is
   * volatile because handler threads read it.
   */
  private volatile CountDownLatch gate = new CountDownLatch(0);
  /**
   * The HTTP status every response is sent with; volatile because handler threads read it.
   */
  private volatile int status = 200;

  @Before
  public void setUp() {
    // Called for its side effect only; the live-stream test fetches its page from this shared
    // server on port 8765.
    StandInServer.shared();
    host = new Host();
    // Asset descriptors are told apart by their offset in the APK.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
  }

  @After
  public void tearDown() {
    // Opens the gate so any handler still waiting returns before the server is stopped at once.
    gate.countDown();
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  public void bundledTrackShowsTitleTagsAndDescription() throws Exception {
    for (String[] screen : SCREENS) {
      final Activity a = open(screen[0]);
      describeTags(a, screen[1]);
      choose(a, 0, TRACK_INFO);
      assertEquals(screen[2] + "|Stand-in Singers|Sample Album|2020|null|" + screen[3],
          texts(waitForInfo(a)));
    }
  }

  @Test
  public void bundledFileThatCannotBeOpenedShowsTitleAndDescriptionOnly() throws Exception {
    for (String[] screen : SCREENS) {
      final Activity a = open(screen[0]);
      describeTags(a, screen[1]);
      choose(a, 0, TRACK_INFO);
      // Closes the first dialog with its positive button, then points the same item at a file that
      // does not exist.
      waitForInfo(a).findViewById(android.R.id.button1).performClick();
      item(a, 0).url = "missing.ogg";
      choose(a, 0, TRACK_INFO);
      // With no readable file the tags are hidden, but the title and description still come from
      // the playlist item.
      assertEquals(screen[2] + "|null|null|null|null|" + screen[3], texts(waitForInfo(a)));
    }
  }

  @Test
  public void rotatedBeforeTheFailureIsShownSaysNoInfo() throws Exception {
    for (String[] screen : SCREENS) {
      // Cleared for each screen so the latest toast can only come from this screen's lookup.
      ShadowToast.reset();
      Activity a = open(screen[0]);
      item(a, 0).url = "missing.ogg";
      choose(a, 0, TRACK_INFO);
      // The progress dialog is saved showing, with no track pending.
      a = rotate();
      // The restored screen has a progress dialog but no track to look up, so it reports that no
      // info is available.
      assertEquals(screen[0], a.getString(R.string.unable_to_get_track_info),
          ShadowToast.getTextOfLatestToast());
      assertNull(info(a));
    }
  }

  @Test
  public void liveStreamShowsStandInStatus() throws Exception {
    for (String[] screen : SCREENS) {
      final Activity a = open(screen[0]);
      // Audio304521 lists the live stream; the others get one for the test.
      final int row = (a instanceof Audio304521) ? 2 : stream(a, 1, "http://localhost:8765/stream");
      // Tags are stripped and the page is split into at most 7 parts, so commas in the song title
      // stay in f[6]; "2,1,3,32,2,128,On air" gives listeners 2, peak 3, max 32, unique 2, bitrate
      // 128 and title "On air".
      final String[] f = get("http://localhost:8765/7.html").replaceAll("<[^>]*>", "").split(",", 7);
      choose(a, row, TRACK_INFO);
      final Dialog d = waitForInfo(a);
      // A stream's title is the item title, a blank line, and the song title from the status page.
      assertEquals(item(a, row).title + NL + NL + f[6], text(d, R.id.title_text));
      assertEquals("Status: online" + NL + "Listeners: " + f[0] + " (" + f[4] + " unique)" + NL
          + "Peak listeners: " + f[2] + NL + "Max listeners: " + f[3] + NL
          + "Bitrate: " + f[5] + " kbps", text(d, R.id.shoutcast_text));
      // Live streams show no artist line.
      assertNull(text(d, R.id.artist_text));
    }
  }

  @Test
  public void streamWithoutShoutcastPageIsRememberedAndNotAskedAgain() throws Exception {
    // A page with no status data, so the lookup fails and the stream is marked as lacking one.
    final String base = serve("<html><body>Not a status page</body></html>");
    for (String[] screen : SCREENS) {
      requests.clear();
      Activity a = open(screen[0]);
      for (int i = 0; i < 2; i++) {
        // The row is made a stream again after each rotation, because the recreated screen has its
        // own playlist.
        final int row = stream(a, 1, base + "/;stream.mp3");
        choose(a, row, TRACK_INFO);
        final Dialog d = waitForInfo(a);
        assertEquals(item(a, row).title, text(d, R.id.title_text));
        assertNull(text(d, R.id.shoutcast_text));
        d.findViewById(android.R.id.button1).performClick();
        // What is remembered survives a rotation.
        a = rotate();
      }
      // Two lookups with a rotation between them hit the server only once, so the remembered
      // failure survived the recreate.
      assertEquals(screen[0], 1, requests.size());
    }
  }

  @Test
  public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
    final String base = serve("<html><body>1,1,1,32,1,128,Song</body></html>");
    for (String[] screen : SCREENS) {
      requests.clear();
      // Holds the response, so the task is still running when the progress dialog is cancelled.
      gate = new CountDownLatch(1);
      final Activity a = open(screen[0]);
      choose(a, stream(a, 1, base + "/stream"), TRACK_INFO);
      // Waits until the request has reached the server, which means the task is surely running.
      waitFor(() -> requests.size() == 1);
      final AsyncTask<?, ?, ?> task = task(a);
      final Dialog progress = ShadowDialog.getLatestDialog();
      assertTrue(screen[0] + " " + progress, progress instanceof ProgressDialog && progress.isShowing());
      progress.cancel();
      shadowOf(Looper.getMainLooper()).idle();
      // Cancelling the progress dialog must cancel the loader task itself, not just close the
      // dialog.
      assertTrue(screen[0], task.isCancelled());
      gate.countDown();
      waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
      // After the task finishes, no info dialog follows; the cancelled progress dialog is still
      // the latest one and stays hidden.
      assertSame(progress, ShadowDialog.getLatestDialog());
      assertTrue(!progress.isShowing());
    }
  }

  @Test
  public void dialogsSurviveRotation() throws Exception {
    final String base = serve("<html><body>2,1,3,32,2,128,On air</body></html>");
    for (String[] screen : SCREENS) {
      // The info dialog is restored as it was, and no lookup starts again.
      Activity a = open(screen[0]);
      describeTags(a, screen[1]);
      choose(a, 0, TRACK_INFO);
      final String shown = texts(waitForInfo(a));
      a = rotate();
      final Dialog restored = waitForInfo(a);
      assertEquals(shown, texts(restored));
      for (Dialog dialog : ShadowDialog.getShownDialogs()) {
        // A restored info dialog must come back without a progress dialog, which shows that no new
        // lookup started.
        assertTrue(!(dialog instanceof ProgressDialog && dialog.isShowing()));
      }
      restored.findViewById(android.R.id.button1).performClick();
      // A running lookup starts again in the new activity and shows its result there.
      requests.clear();
      gate = new CountDownLatch(1);
      final int row = stream(a, 1, base + "/stream");
      final String title = item(a, row).title;
      choose(a, row, TRACK_INFO);
      // Rotates while the server still holds the first request, then releases it.
      waitFor(() -> requests.size() == 1);
      a = rotate();
      gate.countDown();
      final Dialog d = waitForInfo(a);
      // The second request comes from the new activity restarting the lookup, and its result is
      // shown there.
      assertEquals(2, requests.size());
      assertEquals(title + NL + NL + "On air", text(d, R.id.title_text));
      assertTrue(text(d, R.id.shoutcast_text).startsWith("Status: online" + NL + "Listeners: 2"));
    }
  }

  @Test
  public void statusPageParsing() {
    // Surrounding spaces are trimmed, and the seventh field takes the rest of the line, commas
    // included.
    final StreamInfo info = StreamInfo.parse(" 3,1,5,32,2,128,Artist, Song, Live ");
    assertEquals("Artist, Song, Live", info.getTitle());
    assertEquals("3 1 5 32 2 128", info.currentListeners + " " + info.online + " "
        + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
    // A trailing comma gives an empty title, and the online field is 0 here.
    assertEquals("", StreamInfo.parse("3,0,5,32,2,128,").getTitle());
    // Six fields with no title part, or a non-numeric count, give null.
    assertNull(StreamInfo.parse("3,1,5,32,2,128"));
    assertNull(StreamInfo.parse("Not a status page"));
    assertNull(StreamInfo.parse("3,1,five,32,2,128,Song"));
  }

  @Test
  public void statusPageUrlAndErrorCodes() throws Exception {
    final String base = serve("<html><body>Not a status page</body></html>");
    // The port lets an rtsp URL be aimed at the same server.
    final int port = server.getAddress().getPort();
    // The stream's path is dropped: the page is /7.html on the stream's host and port,
    // asked for as a browser.
    assertEquals("-3 empty", lookup(base + "/;stream.mp3"));
    assertEquals(1, requests.size());
    // The request path is /7.html and the User-Agent starts with Mozilla/5.0, whatever path the
    // stream had.
    assertTrue(requests.get(0), requests.get(0).startsWith("/7.html Mozilla/5.0"));
    status = 404;
    // A 404 status reports -1.
    assertEquals("-1 empty", lookup(base + "/stream"));
    // An rtsp URL also gives -1 without any request, as the count of 2 below shows.
    assertEquals("-1 empty", lookup("rtsp://localhost:" + port + "/stream"));
    assertEquals(2, requests.size());
    server.stop(0);
    // With the server stopped the connection fails, giving -2.
    assertEquals("-2 empty", lookup(base + "/stream"));
  }

  // --- helpers ---

  private Activity open(String screen) throws Exception {
    // Looks the screen class up by its simple name in this test's package.
    controller = host.open(
        Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class));
    return controller.get();
  }

  private Activity rotate() throws Exception {
    // Recreating the activity stands for a rotation; delivering afterwards lets restored dialogs
    // and restarted work run.
    controller.recreate();
    host.deliver();
    return controller.get();
  }

  private static Dialog waitForInfo(Activity a) throws InterruptedException {
    // Polls until the info dialog shows, since lookups finish off the main thread.
    waitFor(() -> info(a) != null);
    return info(a);
  }

  private static Dialog info(Activity a) {
    final Dialog d = ShadowDialog.getLatestDialog();
    // Only a showing dialog owned by this activity and holding title_text counts, so progress
    // dialogs and dialogs from before a rotation are ignored.
    return (d != null && d.isShowing() && d.getOwnerActivity() == a
            && d.findViewById(R.id.title_text) != null) ? d : null;
  }

  /** Describes the tags the bundled OGG file carries. */
  private static void describeTags(Activity a, String asset) throws Exception {
    final DataSource file;
    try (AssetFileDescriptor afd = a.getAssets().openFd(asset)) {
      // The key matches the transform set in setUp, so metadata is found when the app opens the
      // asset by its file descriptor.
      file = DataSource.toDataSource("asset@" + afd.getStartOffset());
    }
    ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ARTIST, "Stand-in Singers");
    ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ALBUM, "Sample Album");
    ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_YEAR, "2020");
  }

  /** Title, artist, album, year, SHOUTcast status and description as the dialog shows them. */
  private static String texts(Dialog d) {
    // Joins the six fields with "|", and a hidden field shows as "null".
    return text(d, R.id.title_text) + "|" + text(d, R.id.artist_text) + "|"
        + text(d, R.id.album_text) + "|" + text(d, R.id.year_text) + "|"
        + text(d, R.id.shoutcast_text) + "|" + text(d, R.id.description_text);
  }

  /** The text of a visible view of the dialog, null when it is hidden. */
  private static String text(Dialog d, int id) {
    final TextView view = d.findViewById(id);
    // A hidden view yields null, so expected strings can tell hidden fields from empty ones.
    return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
  }

  private static AudioItem item(Activity a, int index) throws Exception {
    // Reads the screen's private playlist field; the item returned is the one the screen uses, so
    // changing it changes what the dialog looks up.
    final Field field = a.getClass().getDeclaredField("playlist");
    field.setAccessible(true);
    return ((Playlist) field.get(a)).getItem(index);
  }

  /** Makes the playlist's item a live stream at url; returns its row. */
  private static int stream(Activity a, int index, String url) throws Exception {
    // Changes the item in place to a live stream at url, keeping its title.
    final AudioItem item = item(a, index);
    item.url = url;
    item.trackType = AudioItem.TrackType.LIVE_STREAM;
    return index;
  }

  private static AsyncTask<?, ?, ?> task(Activity a) throws Exception {
    // Takes the first declared field of type TrackInfoLoader and reads it as an AsyncTask so its
    // state can be checked.
    for (Field field : a.getClass().getDeclaredFields()) {
      if (field.getType() == TrackInfoLoader.class) {
        field.setAccessible(true);
        return (AsyncTask<?, ?, ?>) field.get(a);
      }
    }
    // Fails loudly if the screen has no such field.
    throw new AssertionError("no TrackInfoLoader field");
  }

  /** Runs a MetadataTask that fails; returns its error code and what onResult got next. */
  private static String lookup(String url) throws InterruptedException {
    final String[] result = new String[1];
    // onError stores the code, and onResult then appends " empty" or " info", giving for example
    // "-3 empty".
    new MetadataTask(new MetadataTask.ResultListener() {
      @Override
      public void onResult(StreamInfo info) {
        result[0] += (info == StreamInfo.empty()) ? " empty" : " info";
      }

      @Override
      public void onError(String failed, int code) {
        assertEquals(url, failed);
        result[0] = String.valueOf(code);
      }
    }).execute(url);
    // Waits until the string contains a space, i.e. until onResult has run after onError.
    waitFor(() -> result[0] != null && result[0].contains(" "));
    return result[0];
  }

  private static String get(String url) throws Exception {
    // Fetches a page directly, to learn what the app should have shown.
    try (InputStream in = new URL(url).openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Serves body (with the current status) for every path, after the gate opens. */
  private String serve(String body) throws Exception {
    // Port 0 lets the system pick a free port; the URL returned carries it.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // Daemon threads, so a handler still waiting on the gate cannot keep the JVM alive.
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      final Thread thread = new Thread(r);
      thread.setDaemon(true);
      return thread;
    }));
    server.createContext("/", exchange -> {
      // Records path and User-Agent before waiting on the gate, so tests can see that a request
      // arrived while its response is still held.
      requests.add(exchange.getRequestURI().getPath() + " "
          + exchange.getRequestHeaders().getFirst("User-Agent"));
      try {
        // Waits at most 10 seconds, then answers anyway, so a forgotten gate cannot hang the test
        // forever.
        gate.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      // The body is sent whatever the status, so a 404 still carries a page.
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    return "http://localhost:" + server.getAddress().getPort();
  }
}
