/*
 * Checks the Playlist, AudioItem and TimeFormatter rules that the playback jobs rely on, without
 * any screen or service. songs builds a fresh three-track playlist from the Audio303871 resources
 * under the given path. Each test walks next and previous under different shuffle and repeat
 * modes, or compares and parcels what it builds.
 */
package com.teldeto.bharatanenenumoviesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playback jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

  /**
   * The path is set before loading; a different path over the same resources gives a playlist that
   * the matches test treats as different.
   */
  private static Playlist songs(final String path) {
    final Playlist.PlaylistBuilder builder =
        new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
    builder.path = path;
    return builder.loadFromResources(RuntimeEnvironment.getApplication(),
        R.array.Audio303871_track_files, R.array.Audio303871_track_titles,
        R.array.Audio303871_track_descriptions, R.array.Audio303871_track_types).build();
  }

  @Test
  public void sequentialNavigationAtBothEnds() {
    final Playlist list = songs("Audio303871/list");
    // On a fresh list the first next reports true and leaves the cursor at 0; previous at 0
    // reports false and keeps the cursor there.
    assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, list.getCurrentIndex());
    assertFalse(list.previous());
    assertEquals(0, list.getCurrentIndex());
    list.setCurrentIndex(2);
    // With repeat off, an automatic next at the last index, 2, fails and the cursor stays put.
    assertFalse(list.next(Playlist.AdvanceReason.AUTOMATIC));
    assertEquals(2, list.getCurrentIndex());

    // ALL_TRACKS wraps both ways: next goes from 2 to 0 and previous from 0 to 2.
    list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
    assertEquals(0, list.getCurrentIndex());
    assertTrue(list.previous());
    assertEquals(2, list.getCurrentIndex());

    // One track repeats at its end, but the user still moves on; at the last track only wrapping
    // would go further.
    list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
    assertEquals(2, list.getCurrentIndex());
    assertFalse(list.next(Playlist.AdvanceReason.MANUAL));
    list.setCurrentIndex(0);
    assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(1, list.getCurrentIndex());
  }

  @Test
  public void shuffledNavigationAtBothEnds() {
    final Playlist list = songs("Audio303871/list");
    list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    list.shuffle();
    final List<Integer> played = new ArrayList<>();
    // Automatic nexts run until one fails, so with repeat off the shuffled order is walked once:
    // three distinct indices, with the cursor ending on the last one played.
    while (list.next(Playlist.AdvanceReason.AUTOMATIC)) {
      played.add(list.getCurrentIndex());
    }
    assertEquals(3, played.size());
    assertEquals(3, new HashSet<>(played).size());
    assertEquals(played.get(2), Integer.valueOf(list.getCurrentIndex()));
    // Display order is kept: item i is still the i-th track of the resources.
    assertEquals("Morning Song", list.getItem(0).title);

    list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // With ALL_TRACKS the shuffled order wraps from its last played index to its first, and
    // previous from the first goes back to the last.
    assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
    assertEquals(played.get(0), Integer.valueOf(list.getCurrentIndex()));
    assertTrue(list.previous());
    assertEquals(played.get(2), Integer.valueOf(list.getCurrentIndex()));

    list.repeatMode = Playlist.RepeatMode.OFF;
    list.setCurrentIndex(played.get(0));
    assertFalse(list.previous());
    assertEquals(played.get(0), Integer.valueOf(list.getCurrentIndex()));
  }

  @Test
  public void matchesIgnoresShuffleOrder() {
    final Playlist list = songs("Audio303871/list");
    final Playlist copy = songs("Audio303871/list");
    copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    copy.shuffle();
    // matches holds both ways across the shuffle, while hasSameOrder and isSameAs tell the
    // shuffled copy apart.
    assertTrue(list.matches(copy));
    assertTrue(copy.matches(list));
    assertFalse(list.hasSameOrder(copy));
    assertTrue(copy.hasSameOrder(copy));
    assertFalse(list.isSameAs(copy));
    // The resources are the same but the path is Audio304521/list, so the path alone makes the
    // lists differ; a null argument gives false.
    assertFalse(list.matches(songs("Audio304521/list")));
    assertFalse(list.matches(null));
  }

  @Test
  public void audioItemSurvivesParcel() {
    // Item 2 is used because it is a remote-file track, so the track type's trip through the
    // parcel is checked too.
    final AudioItem item = songs("Audio303871/list").getItem(2);
    item.artist = "Artist";
    item.album = "Album";
    item.year = "2001";
    final Parcel parcel = Parcel.obtain();
    parcel.writeParcelable(item, 0);
    parcel.setDataPosition(0);
    // readParcelable needs a class loader that can see AudioItem in order to rebuild it.
    final AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
    parcel.recycle();

    assertNotSame(item, copy);
    assertTrue(item.isSameAs(copy));
    assertEquals(AudioItem.TrackType.REMOTE_FILE, copy.trackType);
    assertEquals(item.description, copy.description);
    assertEquals("Artist", copy.artist);
    assertEquals("Album", copy.album);
    assertEquals("2001", copy.year);
    assertFalse(AudioItem.empty().isSameAs(copy));
  }

  @Test
  public void timeFormatterBoundaries() {
    // Negative input shows as 0:00, seconds are truncated (59,999 ms is 0:59) and minutes are not
    // folded into hours (3,600,000 ms is 60:00).
    assertEquals("0:00", TimeFormatter.format(-1));
    assertEquals("0:00", TimeFormatter.format(0));
    assertEquals("0:59", TimeFormatter.format(59_999));
    assertEquals("1:00", TimeFormatter.format(60_000));
    assertEquals("60:00", TimeFormatter.format(3_600_000));
  }
}
