/*
 * Opens the Audio304541 screen through Host and checks how its playlist is built from the feed
 * that StandInServer serves, saved to a JSON file in the app's files directory, read back while
 * that file is young enough, and rebuilt by the refresh menu item. Each test works on the shared
 * host and screen fields, so open must run before shownTitles, refreshItem, clickRefresh or close.
 * The feed served is changed by pointing the shared server at another file, and tearDown restores
 * it because that server outlives a single test.
 */
package com.teldeto.bharatanenenumoviesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The playlist jobs of the screen whose playlist holds the podcast feed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

  /**
   * Name of the saved playlist inside getFilesDir; savedFile and savedTitles both read this one
   * path.
   */
  private static final String FILE = "Audio304541_playlist.json";
  /**
   * Two bundled tracks followed by the feed's two episodes, so index 2 is the episode that
   * changeFeed renames and that the tests check.
   */
  private static final List<String> EXPANDED =
      Arrays.asList("Opening Theme", "Closing Theme", "Episode One", "Episode Two");

  private Host host;
  private ActivityController<Audio304541> screen;

  @Before
  public void setUp() throws Exception {
    // Called for its side effect only, so the shared server is running before any screen asks for
    // the feed.
    StandInServer.shared();
    host = new Host();
  }

  @After
  public void tearDown() throws Exception {
    // A null feed puts the server back on its default feed, so a changed or missing feed cannot
    // leak into the next test.
    StandInServer.shared().setFeed(null);
  }

  private void open() throws Exception {
    screen = host.open(Audio304541.class);
  }

  private void close() throws Exception {
    // Runs the whole teardown of the activity, then delivers whatever work it left queued so
    // nothing is still running when the next open starts.
    screen.pause().stop().destroy();
    host.deliver();
  }

  private List<String> shownTitles() {
    final RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
    final PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
    final List<String> titles = new ArrayList<String>();
    // With no adapter set, the loop never runs and an empty list comes back instead of a
    // NullPointerException.
    for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
      titles.add(adapter.getItem(i).title);
    }
    return titles;
  }

  private List<String> savedTitles() throws Exception {
    // Reads the file with the app's own loader, so the check covers what the screen would load,
    // not just the raw JSON.
    final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(host.app, FILE);
    final Playlist saved = loader.toPlaylist(host.app);
    final List<String> titles = new ArrayList<String>();
    for (int i = 0; i < saved.size(); i++) {
      titles.add(saved.getItem(i).title);
    }
    return titles;
  }

  private File savedFile() {
    return new File(host.app.getFilesDir(), FILE);
  }

  /** Serves a feed whose first episode has another title. */
  private void changeFeed() throws Exception {
    final File feed = File.createTempFile("feed", ".xml");
    feed.deleteOnExit();
    // Only the copy is changed, and every "Episode One" in it gets the suffix; "Episode Two" does
    // not contain that text and stays as it is.
    final String xml = new String(Files.readAllBytes(new File("stubs/server/feed.xml").toPath()),
        StandardCharsets.UTF_8);
    Files.write(feed.toPath(), xml.replace("Episode One", "Episode One (new)").getBytes(StandardCharsets.UTF_8));
    StandInServer.shared().setFeed(feed);
  }

  private MenuItem refreshItem() {
    return shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
  }

  private void clickRefresh() {
    shadowOf(screen.get()).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
  }

  /** Rewrites the saved file's expansion time. */
  private void setSavedAge(final long ageMillis) throws Exception {
    final JSONObject json = new JSONObject(
        new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
    // Backdates the save: for 23 hours, createdAt becomes now minus 82,800,000 ms, as if the file
    // had been written that long ago.
    json.put("createdAt", System.currentTimeMillis() - ageMillis);
    Files.write(savedFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void openWithoutSavedPlaylistShowsExpandedFeedAndSavesIt() throws Exception {
    // Guards the premise, since a file left by an earlier run would be loaded instead of being
    // expanded.
    assertFalse(savedFile().exists());
    open();
    assertEquals(EXPANDED, shownTitles());
    assertEquals(PlaylistStatus.SAVED, Audio304541_PlaylistManager.readStatus(host.app));
    assertEquals(EXPANDED, savedTitles());
  }

  @Test
  public void reopenWithinMaxAgeLoadsTheFileAndPastItExpandsAgain() throws Exception {
    open();
    close();
    changeFeed();
    // The feed has just changed, yet a file 23 hours old is still shown unchanged; together with
    // the 25 hour case this puts the age limit between the two.
    setSavedAge(23 * 3600 * 1000L);
    open();
    assertEquals(EXPANDED, shownTitles());
    close();
    setSavedAge(25 * 3600 * 1000L);
    open();
    // Past the limit the feed is fetched again, so the renamed first episode appears at index 2.
    assertEquals("Episode One (new)", shownTitles().get(2));
  }

  @Test
  public void refreshShowsSpinnerWhileExpandingAndReplacesTheList() throws Exception {
    open();
    changeFeed();
    // The refresh item has an action view only while an expansion runs, so null before the click
    // and non-null after it show the spinner starting.
    assertNull(refreshItem().getActionView());
    clickRefresh();
    assertNotNull(refreshItem().getActionView());
    // Delivering the queued work finishes the expansion; the action view is removed and the new
    // list replaces the old one.
    host.deliver();
    assertNull(refreshItem().getActionView());
    assertEquals("Episode One (new)", shownTitles().get(2));
  }

  @Test
  public void feedThatCannotBeFetchedStopsSpinnerAndScreenKeepsWorking() throws Exception {
    open();
    // Points the server at a file that does not exist, so fetching the feed fails.
    StandInServer.shared().setFeed(new File("no-such-feed.xml"));
    clickRefresh();
    host.deliver();
    assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio304541_PlaylistManager.readStatus(host.app));
    assertNull(refreshItem().getActionView());
    // A failed refresh keeps the list that was already shown, and the next successful refresh
    // still replaces it.
    assertEquals(EXPANDED, shownTitles());
    changeFeed();
    clickRefresh();
    host.deliver();
    assertEquals("Episode One (new)", shownTitles().get(2));
  }

  @Test
  public void corruptFileFailsToLoadAndIsExpandedAgain() throws Exception {
    // The JSON is cut off in the middle of a string, so loading fails and the screen falls back to
    // expanding the feed and saving the file again.
    Files.write(savedFile().toPath(), "{\"id\": \"Audio304541/".getBytes(StandardCharsets.UTF_8));
    open();
    assertEquals(EXPANDED, shownTitles());
    assertEquals(EXPANDED, savedTitles());
  }
}
