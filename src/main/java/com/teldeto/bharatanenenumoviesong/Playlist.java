/*
 * Holds a read-only track list with a movable cursor and turns the repeat and shuffle settings
 * into next and previous moves. PlaylistBuilder makes a Playlist either from resource arrays or by
 * expanding entries, which fetches each podcast feed's RSS items over HTTP; another thread can
 * cancel it. PlaylistLoader writes a playlist's fields and items to an app-private JSON file and
 * reads them back, tracking its progress in a state field that load no longer changes once it is
 * CANCELLED. The cursor is a display index, and in SHUFFLE mode next and previous walk a separate
 * permutation of those indices.
 */
package com.teldeto.bharatanenenumoviesong;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * A list of tracks in display order, with a cursor and the repeat and shuffle modes.
 */
public class Playlist {

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum LoadMode { AUTOMATIC }

  public enum AdvanceReason { MANUAL, AUTOMATIC }

  private static final Random random = new Random();

  public String id;
  /** The part of id before the first '/'; assets open as folder + "/" + url. */
  public String folder;
  public String title;
  public long createdAt;
  public String baseUrl;
  public String description;
  public String options;
  public LoadMode loadMode = LoadMode.AUTOMATIC;
  public String activityClassName;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

  private final List<AudioItem> items;
  /**
   * -1 means no current track. Any out-of-range value makes getCurrentItem return null, and next()
   * or previous() treat it as a fresh start.
   */
  private volatile int currentIndex = -1;
  /** Play order for SHUFFLE (display indices); null until shuffle(). */
  private volatile int[] order;

  private Playlist(final String id, final List<AudioItem> items) {
    this.id = id;
    this.folder = folderOf(id);
    // A private copy wrapped read-only, so later changes to the builder's list don't alter this
    // playlist.
    this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
  }

  /**
   * E.g. "songs/best" gives "songs", "songs" with no slash gives "", and null gives null.
   */
  private static String folderOf(final String id) {
    if (id == null) {
      return null;
    }
    final int slash = id.indexOf('/');
    return (slash >= 0) ? id.substring(0, slash) : "";
  }

  /** Reference identity. */
  public boolean isSameAs(final Playlist other) {
    return this == other;
  }

  /** Same id and the same item URLs in display order; shuffle order is ignored. */
  public boolean matches(final Playlist other) {
    if (other == null) {
      return false;
    }
    if (!Objects.equals(id, other.id)) {
      return false;
    }
    if (size() != other.size()) {
      return false;
    }
    for (int i = 0; i < size(); i++) {
      if (!Objects.equals(getUrl(i), other.getUrl(i))) {
        return false;
      }
    }
    return true;
  }

  public boolean hasSameOrder(final Playlist other) {
    // Arrays.equals is true when both orders are null, so two lists that were never shuffled
    // match.
    return other != null && Arrays.equals(order, other.order);
  }

  /** A new random play order. */
  public void shuffle() {
    final int[] newOrder = new int[items.size()];
    for (int i = 0; i < newOrder.length; i++) {
      newOrder[i] = i;
    }
    // Fisher–Yates: each step swaps slot i with a random slot from 0 to i. For size 3, the first
    // step with j=0 turns [0,1,2] into [2,1,0].
    for (int i = newOrder.length - 1; i > 0; i--) {
      final int j = random.nextInt(i + 1);
      final int swap = newOrder[i];
      newOrder[i] = newOrder[j];
      newOrder[j] = swap;
    }
    // The finished array replaces order in one assignment, so a reader of the volatile field never
    // sees a half-built permutation.
    order = newOrder;
  }

  private int[] playOrder() {
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      // A missing order or one of the wrong length is rebuilt here, so a list can switch to
      // SHUFFLE after it is built without a call to shuffle().
      if (order == null || order.length != items.size()) {
        shuffle();
      }
      return order;
    }
    // SEQUENTIAL makes a fresh identity order on each call, so the play position equals the
    // display index.
    final int[] sequential = new int[items.size()];
    for (int i = 0; i < sequential.length; i++) {
      sequential[i] = i;
    }
    return sequential;
  }

  /**
   * Linear search that returns -1 when index isn't in the order, e.g. when the cursor is -1.
   */
  private static int positionOf(final int index, final int[] playOrder) {
    for (int i = 0; i < playOrder.length; i++) {
      if (playOrder[i] == index) {
        return i;
      }
    }
    return -1;
  }

  /** Moves the cursor to the next track in play order; false if it stays at the end. */
  public boolean next(final AdvanceReason reason) {
    if (items.isEmpty()) {
      return false;
    }
    // An automatic advance in ONE_TRACK keeps the cursor on the valid current track; a manual one
    // moves on as usual.
    if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
      return true;
    }
    final int[] playOrder = playOrder();
    // E.g. with order [2,0,1] and cursor 0, pos is 1, so the cursor moves to 1. From cursor 1 (pos
    // 2) it wraps to 2 only in ALL_TRACKS; otherwise next returns false.
    final int pos = positionOf(currentIndex, playOrder);
    if (pos < 0) {
      // No current track yet, so play starts at the first track in play order.
      currentIndex = playOrder[0];
    }
    else if (pos + 1 < playOrder.length) {
      currentIndex = playOrder[pos + 1];
    }
    else if (repeatMode == RepeatMode.ALL_TRACKS) {
      currentIndex = playOrder[0];
    }
    else {
      return false;
    }
    return true;
  }

  /** Moves the cursor to the previous track in play order; false if it stays at the start. */
  public boolean previous() {
    if (items.isEmpty()) {
      return false;
    }
    final int[] playOrder = playOrder();
    final int pos = positionOf(currentIndex, playOrder);
    if (pos < 0) {
      // No current track, so previous starts from the last track in play order.
      currentIndex = playOrder[playOrder.length - 1];
    }
    else if (pos > 0) {
      currentIndex = playOrder[pos - 1];
    }
    else if (repeatMode == RepeatMode.ALL_TRACKS) {
      // At the first position only ALL_TRACKS wraps to the end; ONE_TRACK acts like OFF here,
      // since previous takes no advance reason.
      currentIndex = playOrder[playOrder.length - 1];
    }
    else {
      return false;
    }
    return true;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  /**
   * No range check: an invalid index leaves no current item until next or previous resets it.
   */
  public void setCurrentIndex(final int index) {
    currentIndex = index;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  /** The item at a display index, or null when out of range. */
  public AudioItem getItem(final int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public int size() {
    return items.size();
  }

  public int indexOf(final AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      // Matches by AudioItem.isSameAs rather than equals, and the first hit wins.
      if (items.get(i).isSameAs(item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOfUrl(final String url) {
    for (int i = 0; i < items.size(); i++) {
      // Compares urls with equals, so a null url never matches and the first of several duplicate
      // urls is returned.
      if (url != null && url.equals(items.get(i).url)) {
        return i;
      }
    }
    return -1;
  }

  public String getUrl(final int index) {
    final AudioItem item = getItem(index);
    return (item != null) ? item.url : null;
  }

  public boolean isValidIndex(final int index) {
    return index >= 0 && index < items.size();
  }

  public boolean isCurrentIndex(final int index) {
    return index == currentIndex;
  }

  /** Called before comparing playlists; nothing to reset. */
  public static void refresh() {
  }

  /** This list, or null when it has no tracks. */
  public Playlist complete() {
    return items.isEmpty() ? null : this;
  }

  /** True if any entry is a podcast feed with a URL, so the list must be expanded. */
  public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
    final Resources res = context.getResources();
    final String[] types = res.getStringArray(typesRes);
    final String[] files = res.getStringArray(filesRes);
    // Stops at the shorter array, so a type without a file, or a file without a type, is ignored.
    for (int i = 0; i < types.length && i < files.length; i++) {
      if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST &&
          files[i] != null && files[i].length() > 0) {
        return true;
      }
    }
    return false;
  }

  private static String valueAt(final String[] values, final int i) {
    // Missing arrays, short arrays and null entries all read as "", so callers never get null
    // values.
    return (values != null && i < values.length && values[i] != null) ? values[i] : "";
  }

  /** The one item for a non-feed entry, or null for a feed or an unknown type. */
  private static AudioItem entryItem(final String[] files, final String[] titles,
      final String[] descriptions, final String[] types, final int i) {
    final AudioItem.TrackType type = AudioItem.TrackType.parse(valueAt(types, i));
    // Entries with no recognised type, and feeds, yield no item here; expand reads feeds itself.
    if (type == null || type == AudioItem.TrackType.PODCAST) {
      return null;
    }
    return new AudioItem(valueAt(files, i), valueAt(titles, i), valueAt(descriptions, i), type);
  }

  /**
   * Builds a playlist from resources (activity role), or expands one from a placeholder's
   * identity (expander role).
   */
  public static class PlaylistBuilder {

    /**
     * expand moves PENDING to RUNNING and then to DONE. cancel() may set CANCELLED at any point,
     * and expand's guarded updates never overwrite it.
     */
    private enum State { PENDING, RUNNING, DONE, CANCELLED }

    public String path;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String activityClassName;
    public long createdAt;
    public String baseUrl;
    public String description;
    public String options;

    private String title;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Volatile so that a cancel() from another thread is seen by the expand loop and the feed
     * parser without locking.
     */
    private volatile State state = State.PENDING;

    /**
     * The context is not kept, and title stays null, since only the other constructor sets it.
     */
    public PlaylistBuilder(final Context context) {
    }

    public PlaylistBuilder(final String id, final String title) {
      this.path = id;
      this.title = title;
    }

    public PlaylistBuilder loadFromResources(final Context context, final int files, final int titles,
        final int descriptions, final int types) {
      final Resources res = context.getResources();
      final String[] fileValues = res.getStringArray(files);
      final String[] titleValues = res.getStringArray(titles);
      final String[] descriptionValues = res.getStringArray(descriptions);
      final String[] typeValues = res.getStringArray(types);
      // Iterates over the files array; shorter title, description or type arrays read as empty
      // values.
      for (int i = 0; i < fileValues.length; i++) {
        final AudioItem item = entryItem(fileValues, titleValues, descriptionValues, typeValues, i);
        if (item != null) {
          items.add(item);
        }
      }
      return this;
    }

    /** The playlist, stamped with the current time; may have no tracks. */
    public Playlist build() {
      // build() stamps createdAt, while expand() keeps whatever createdAt was set on the builder.
      createdAt = System.currentTimeMillis();
      return create();
    }

    private Playlist create() {
      final Playlist playlist = new Playlist(path, items);
      playlist.title = title;
      playlist.createdAt = createdAt;
      playlist.baseUrl = baseUrl;
      playlist.description = description;
      playlist.options = options;
      playlist.loadMode = loadMode;
      playlist.activityClassName = activityClassName;
      playlist.repeatMode = repeatMode;
      playlist.shuffleMode = shuffleMode;
      // A shuffled list gets its play order up front; SEQUENTIAL leaves order null.
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      return playlist;
    }

    /** Turns each entry into items, a podcast feed into its episodes; none if a feed fails. Never null. */
    public Playlist expand(final String[] files, final String[] titles, final String[] descriptions,
        final String[] trackTypes) {
      synchronized (this) {
        // Only a PENDING builder starts running. If cancel() came first, the state stays CANCELLED
        // and the loop below does no work.
        if (state == State.PENDING) {
          state = State.RUNNING;
        }
      }
      // isCancelled is checked once per entry, so a cancel stops before the next entry, and items
      // already added remain in the result.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        if (AudioItem.TrackType.parse(valueAt(trackTypes, i)) == AudioItem.TrackType.PODCAST) {
          try {
            // A feed's episodes take the feed entry's position in the list, in feed order.
            items.addAll(readFeed(valueAt(files, i), valueAt(titles, i), valueAt(descriptions, i)));
          } catch (final IOException | XmlPullParserException e) {
            // A feed that cannot be read leaves no tracks, so complete() gives null and the
            // manager reports ERROR_EXPANDING instead of saving a list without the episodes.
            items.clear();
            break;
          }
        }
        else {
          final AudioItem item = entryItem(files, titles, descriptions, trackTypes, i);
          if (item != null) {
            items.add(item);
          }
        }
      }
      synchronized (this) {
        // DONE replaces only RUNNING, so a cancel during the loop stays visible after the return.
        if (state == State.RUNNING) {
          state = State.DONE;
        }
      }
      // create() runs even after a cancel, so the caller always gets a playlist, possibly with
      // fewer items or none.
      return create();
    }

    /** The feed's items as remote files; empty fields fall back to the entry's title and description. */
    private List<AudioItem> readFeed(final String feedUrl, final String entryTitle,
        final String entryDescription) throws IOException, XmlPullParserException {
      final List<AudioItem> episodes = new ArrayList<AudioItem>();
      // The timeouts bound a stalled feed to about 15 s per connect and 15 s per read.
      final HttpURLConnection connection = (HttpURLConnection)new URL(feedUrl).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      try {
        final InputStream in = connection.getInputStream();
        final XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the charset from the XML declaration or fall back
        // to its default.
        parser.setInput(in, null);
        boolean inItem = false;
        String url = null;
        String itemTitle = null;
        String itemDescription = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
          // A cancel mid-parse returns the episodes read so far, and expand then stops at its own
          // loop check.
          if (isCancelled()) {
            return episodes;
          }
          final String name = parser.getName();
          if (event == XmlPullParser.START_TAG) {
            // Each item start clears the previous item's fields, so an item without an enclosure
            // can't reuse the last url.
            if ("item".equals(name)) {
              inItem = true;
              url = null;
              itemTitle = null;
              itemDescription = null;
            }
            else if (inItem && "title".equals(name)) {
              // Channel-level title and description outside an item are skipped. nextText leaves
              // the parser on the title's end tag, which the loop then passes with next().
              itemTitle = parser.nextText();
            }
            else if (inItem && "description".equals(name)) {
              itemDescription = parser.nextText();
            }
            else if (inItem && "enclosure".equals(name)) {
              url = parser.getAttributeValue(null, "url");
            }
          }
          else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
            inItem = false;
            // Items without an enclosure url are dropped. A blank or missing title or description
            // falls back to the entry's value, and others are trimmed.
            if (url != null && url.length() > 0) {
              episodes.add(new AudioItem(url,
                  (itemTitle != null && itemTitle.trim().length() > 0) ? itemTitle.trim() : entryTitle,
                  (itemDescription != null && itemDescription.trim().length() > 0) ? itemDescription.trim() : entryDescription,
                  AudioItem.TrackType.REMOTE_FILE));
            }
          }
          event = parser.next();
        }
      } finally {
        connection.disconnect();
      }
      return episodes;
    }

    /**
     * Synchronized with expand's state checks, so CANCELLED can't be lost between a check there
     * and the set that follows.
     */
    public synchronized void cancel() {
      state = State.CANCELLED;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    public boolean isPending() {
      return state == State.PENDING;
    }

    public boolean isRunning() {
      return state == State.RUNNING;
    }
  }

  /**
   * Loads a saved playlist from, or saves one to, an app-private JSON file.
   */
  public static class PlaylistLoader {

    public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

    public volatile State state = State.IDLE;
    /** The stored createdAt of the loaded file. */
    public long lastModified;

    private final Playlist playlist;
    private JSONObject json;

    public PlaylistLoader() {
      this.playlist = null;
    }

    public PlaylistLoader(final Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Once CANCELLED, load's state updates are ignored.
     */
    private void setState(final State newState) {
      if (state != State.CANCELLED) {
        state = newState;
      }
    }

    public void load(final Context context, final String filename) throws IOException {
      setState(State.LOADING);
      // openFileInput throws FileNotFoundException, an IOException, when the file is absent.
      final InputStream in = context.openFileInput(filename);
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          // A cancel mid-read returns before parsing and leaves json as it was, which is null on a
          // fresh loader.
          if (isCancelled()) {
            return;
          }
          bytes.write(buffer, 0, count);
        }
      } finally {
        in.close();
      }
      try {
        // json is assigned before createdAt is read, so a file without createdAt ends FAILED yet
        // still leaves json for toPlaylist.
        json = new JSONObject(bytes.toString("UTF-8"));
        lastModified = json.getLong("createdAt");
        setState(State.DONE);
      } catch (final JSONException e) {
        setState(State.FAILED);
      }
    }

    /** The playlist read by load, or null if nothing was read. */
    public Playlist toPlaylist(final Context context) throws IOException {
      if (json == null) {
        return null;
      }
      final List<AudioItem> items = new ArrayList<AudioItem>();
      // A missing items array gives an empty list, and entries that aren't objects are skipped.
      final JSONArray array = json.optJSONArray("items");
      for (int i = 0; array != null && i < array.length(); i++) {
        final JSONObject entry = array.optJSONObject(i);
        if (entry == null) {
          continue;
        }
        // Absent keys read as null through the fallback, and each entry keeps its artist, album
        // and year.
        final AudioItem item = new AudioItem(entry.optString("url", null), entry.optString("title", null),
            entry.optString("description", null), AudioItem.TrackType.parse(entry.optString("type", null)));
        item.artist = entry.optString("artist", null);
        item.album = entry.optString("album", null);
        item.year = entry.optString("year", null);
        items.add(item);
      }
      // Repeat, shuffle and load modes are not read back, so the result keeps OFF, SEQUENTIAL and
      // AUTOMATIC, and its cursor starts at -1.
      final Playlist result = new Playlist(json.optString("id", null), items);
      result.title = json.optString("title", null);
      result.createdAt = json.optLong("createdAt");
      result.baseUrl = json.optString("baseUrl", null);
      result.description = json.optString("description", null);
      result.options = json.optString("options", null);
      result.activityClassName = json.optString("activityClassName", null);
      return result;
    }

    public void save(final Context context, final String filename) throws IOException {
      // Sets state directly, unlike load, so saving goes ahead and reports SAVING and then DONE
      // even after CANCELLED.
      state = State.SAVING;
      final String text;
      try {
        text = toJson(playlist).toString();
      } catch (final JSONException e) {
        // JSON errors are rethrown as IOException so callers handle a single exception type.
        throw new IOException(e);
      }
      // MODE_PRIVATE replaces any existing file of that name.
      final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
      try {
        out.write(text.getBytes("UTF-8"));
      } finally {
        out.close();
      }
      state = State.DONE;
    }

    private static JSONObject toJson(final Playlist playlist) throws JSONException {
      final JSONObject object = new JSONObject();
      object.put("id", playlist.id);
      object.put("title", playlist.title);
      object.put("createdAt", playlist.createdAt);
      object.put("baseUrl", playlist.baseUrl);
      object.put("description", playlist.description);
      object.put("options", playlist.options);
      // org.json drops a key whose put value is null, so null fields are left out and read back as
      // null through optString's fallback.
      object.put("loadMode", (playlist.loadMode != null) ? playlist.loadMode.name() : null);
      object.put("activityClassName", playlist.activityClassName);
      final JSONArray array = new JSONArray();
      for (final AudioItem item : playlist.items) {
        final JSONObject entry = new JSONObject();
        entry.put("url", item.url);
        entry.put("title", item.title);
        entry.put("description", item.description);
        entry.put("artist", item.artist);
        entry.put("album", item.album);
        entry.put("year", item.year);
        // The type is stored as its token, which toPlaylist passes back to TrackType.parse.
        entry.put("type", (item.trackType != null) ? item.trackType.token : null);
        array.put(entry);
      }
      object.put("items", array);
      return object;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    public boolean isFailed() {
      return state == State.FAILED;
    }

    public boolean isLoading() {
      return state == State.LOADING;
    }

    public boolean isSaving() {
      return state == State.SAVING;
    }
  }
}
