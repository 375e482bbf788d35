/*
 * Drives AudioService through each of three audio screens the way a user would: taps on list rows,
 * button clicks, option menu picks, a seek bar drag and advancing the clock. The test runs once
 * per screen class returned by screens. startScreen builds a Host, takes its AudioService and
 * opens the screen. Every user step is followed by host.deliver, so intents the screen starts
 * reach that service before the assertions read it. assertPlaying and assertRepeat check the
 * service, its playlist, the stored preferences and the indicators together.
 */
package com.teldeto.bharatanenenumoviesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The playback jobs, run from each audio screen as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackJobsTest {

  /**
   * Track length in milliseconds reported for every source: 200,000 ms is 200 s, which the total
   * time label shows as 3:20.
   */
  private static final int DURATION = 200_000;

  @Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        {Audio303871.class}, {Audio304521.class}, {Audio304541.class}});
  }

  private final Class<? extends Activity> screen;
  private Host host;
  private Activity activity;
  private AudioService service;

  public PlaybackJobsTest(final Class<? extends Activity> screen) {
    this.screen = screen;
  }

  @Before
  public void startScreen() throws Exception {
    if (screen == Audio304541.class) {
      StandInServer.shared();
    }
    // Every track, bundled or remote, is described as DURATION ms long and prepares at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    host = new Host();
    service = host.service(AudioService.class);
    activity = host.open(screen).get();
  }

  /**
   * Tapping row 1 must start that track and set the title, the seek bar's maximum of DURATION, the
   * 3:20 total and the pause button in place of play.
   */
  @Test
  public void tapTrackPlaysIt() throws Exception {
    tapTrack(1);
    assertPlaying(1);
    assertTrue(text(R.id.track_title).startsWith(service.getCurrentItem().title));
    assertEquals(service.getNowPlayingText(), text(R.id.track_title));
    assertEquals(DURATION, seekBar().getMax());
    assertEquals("3:20", text(R.id.time_total));
    assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    assertEquals(View.GONE, view(R.id.play).getVisibility());
  }

  @Test
  public void playPauseResumeStop() throws Exception {
    click(R.id.play);
    assertPlaying(0);
    // Two seconds of clock pass while playing, so after resuming, the position must be at least
    // 2000 ms.
    idleFor(2_000);
    click(R.id.pause);
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    // While paused, the current time blinks: it is hidden 500 ms in and shown again after another
    // 500 ms.
    idleFor(500);
    assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
    idleFor(500);
    assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

    click(R.id.play);
    assertPlaying(0);
    assertTrue(service.getCurrentPosition() >= 2_000);
    assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

    // Stop comes from the option menu, not a button, and it resets the seek bar and the current
    // time to zero.
    menu(R.id.stop);
    assertTrue(service.isStopped());
    assertEquals(0, seekBar().getProgress());
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
  }

  @Test
  public void prevAndNextWhileThisListPlays() throws Exception {
    tapTrack(0);
    click(R.id.next);
    assertPlaying(1);
    assertTrue(text(R.id.track_title).startsWith(service.getCurrentItem().title));
    click(R.id.prev);
    assertPlaying(0);
  }

  /**
   * A playlist built under another path is made to play through the service first, so the screen's
   * prev and next buttons must move only the screen's own cursor while the service keeps playing
   * the other list's first item.
   */
  @Test
  public void prevAndNextWhileAnotherListPlays() throws Exception {
    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
    builder.path = "Audio304521/other";
    service.setPlaylist(builder.loadFromResources(host.app,
        R.array.Audio304521_track_files, R.array.Audio304521_track_titles,
        R.array.Audio304521_track_descriptions, R.array.Audio304521_track_types).build());
    activity.startService(new Intent(service.getPlayAction(), null, activity, AudioService.class)
        .putExtra("com.teldeto.bharatanenenumoviesong.extra.TRACK_INDEX", 0));
    host.deliver();
    final AudioItem otherItem = service.getCurrentItem();

    click(R.id.next);
    click(R.id.next);
    click(R.id.next);
    click(R.id.prev);
    assertTrue(service.isPlaying());
    assertTrue(otherItem.isSameAs(service.getCurrentItem()));

    // The screen's own cursor moved to the second track: play starts it.
    click(R.id.play);
    assertPlaying(1);
  }

  @Test
  public void dragSeekBarSeeks() throws Exception {
    tapTrack(0);
    final SeekBar bar = seekBar();
    // The touches run along the bar's vertical middle, from the left padding to half the width, so
    // the thumb ends near half of DURATION.
    final float y = bar.getHeight() / 2f;
    touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y);
    touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y);
    touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y);
    host.deliver();
    final int position = service.getCurrentPosition();
    // Half of 200,000 is 100,000; the check allows anything between DURATION / 3 = 66,666 and
    // DURATION * 2 / 3 = 133,333 ms, since the bar's padding shifts the exact point.
    assertTrue("position " + position, position > DURATION / 3 && position < DURATION * 2 / 3);
    assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatFromButtonsAndMenu() throws Exception {
    final ImageView shuffle = (ImageView)view(R.id.indicator_shuffle);
    // The shuffle indicator's color filter with shuffle off is kept for comparison: turning
    // shuffle on must change it, and turning it off must restore it.
    final Object offFilter = shuffle.getColorFilter();
    click(R.id.indicator_shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
    assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertNotEquals(offFilter, shuffle.getColorFilter());
    menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
    assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    assertEquals(offFilter, shuffle.getColorFilter());

    // Each click on the repeat indicator steps OFF to ONE_TRACK to ALL_TRACKS and shows a toast,
    // while the menu sets a mode directly.
    click(R.id.indicator_repeat);
    assertRepeat(Playlist.RepeatMode.ONE_TRACK, R.drawable.ic_repeat_one_black_24dp);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertRepeat(Playlist.RepeatMode.ALL_TRACKS, R.drawable.ic_repeat_black_24dp);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    menu(R.id.repeat_mode_single);
    assertRepeat(Playlist.RepeatMode.ONE_TRACK, R.drawable.ic_repeat_one_black_24dp);
    menu(R.id.repeat_mode_off);
    assertRepeat(Playlist.RepeatMode.OFF, R.drawable.ic_repeat_black_24dp);
  }

  /**
   * Letting DURATION pass on the clock ends the track, and the repeat mode decides what plays
   * next: track 0 moves on to 1, ONE_TRACK replays 1, ALL_TRACKS wraps from the last track to 0,
   * and OFF stops at the last track with the time back at 0:00.
   */
  @Test
  public void trackEndAdvancesByRepeatMode() throws Exception {
    final int last = service.getPlaylist().size() - 1;
    tapTrack(0);
    idleFor(DURATION);
    assertPlaying(1);

    menu(R.id.repeat_mode_single);
    idleFor(DURATION);
    assertPlaying(1);

    menu(R.id.repeat_mode_all);
    tapTrack(last);
    idleFor(DURATION);
    assertPlaying(0);

    menu(R.id.repeat_mode_off);
    tapTrack(last);
    idleFor(DURATION);
    assertTrue(service.isStopped());
    assertEquals("0:00", text(R.id.time_current));
  }

  /**
   * The share intent carries the service's now-playing text after "Listening to ", and that text
   * starts with the track's title.
   */
  @Test
  public void shareFromMenu() throws Exception {
    tapTrack(0);
    menu(R.id.share);
    final Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(service.getNowPlayingText().startsWith(service.getCurrentItem().title));
    assertEquals("Listening to " + service.getNowPlayingText(),
        share.getStringExtra(Intent.EXTRA_TEXT));
  }

  /**
   * Artist, album and year set on the adapter's first item must appear comma-separated in
   * parentheses after the title when sharing from that row's context menu.
   */
  @Test
  public void shareFromContextMenuNamesArtistAlbumAndYear() throws Exception {
    final AudioItem item =
        ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(0);
    item.artist = "Artist";
    item.album = "Album";
    item.year = "2001";
    Host.choose(activity, 0, R.string.audio_context_menu_share);
    assertEquals("Listening to " + item.title + " (Artist, Album, 2001)",
        shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  /**
   * Besides the service playing, the playlist's cursor and the service's current item must agree.
   */
  private void assertPlaying(final int index) {
    assertTrue(service.isPlaying());
    assertEquals(index, service.getPlaylist().getCurrentIndex());
    assertTrue(service.getPlaylist().getItem(index).isSameAs(service.getCurrentItem()));
  }

  /**
   * A repeat mode counts as set only when the service, its playlist, the REPEAT_MODE preference
   * and the indicator's drawable resource all agree.
   */
  private void assertRepeat(final Playlist.RepeatMode mode, final int icon) {
    assertEquals(mode, service.getRepeatMode());
    assertEquals(mode, service.getPlaylist().repeatMode);
    assertEquals(mode.name(), prefs().getString("REPEAT_MODE", null));
    final ImageView repeat = (ImageView)view(R.id.indicator_repeat);
    assertEquals(icon, shadowOf(repeat.getDrawable()).getCreatedFromResId());
  }

  /**
   * The preferences file the modes are stored in is named after AudioActivity, whichever screen is
   * tested.
   */
  private SharedPreferences prefs() {
    return activity.getSharedPreferences(
        "com.teldeto.bharatanenenumoviesong.AudioActivity", Context.MODE_PRIVATE);
  }

  private void tapTrack(final int index) throws Exception {
    final RecyclerView list = (RecyclerView)view(R.id.recycler);
    // Scrolling and one idle of the main looper lay the row out, since
    // findViewHolderForAdapterPosition gives null for a row that is not laid out.
    list.scrollToPosition(index);
    shadowOf(Looper.getMainLooper()).idle();
    list.findViewHolderForAdapterPosition(index).itemView.performClick();
    host.deliver();
  }

  private void click(final int id) throws Exception {
    view(id).performClick();
    host.deliver();
  }

  private void menu(final int id) throws Exception {
    shadowOf(activity).clickMenuItem(id);
    host.deliver();
  }

  /**
   * Advances the main looper's clock so that timed callbacks, such as the end of a track, run,
   * then delivers whatever they started.
   */
  private void idleFor(final long ms) throws Exception {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    host.deliver();
  }

  private static void touch(final View view, final int action, final float x, final float y) {
    // Down time and event time are both now; the event is recycled after dispatch because obtain
    // takes it from a pool.
    final long now = SystemClock.uptimeMillis();
    final MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  private View view(final int id) {
    return activity.findViewById(id);
  }

  private SeekBar seekBar() {
    return (SeekBar)view(R.id.seekbar);
  }

  private String text(final int id) {
    return ((TextView)view(id)).getText().toString();
  }
}
