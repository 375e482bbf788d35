/*
 * Keeps one cache record per uri, holding path, size, download flag and state, and notifies a
 * single StatusListener when a state changes. Setters create the record on first use through edit.
 * Readers return a copy, or a default for an unknown uri. The whole map serialises to one
 * versioned binary form, which is used both for the saved file and for passing the map through a
 * Parcel.
 */
package com.teldeto.bharatanenenumoviesong;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// The audio cache: uri -> CacheItem. Tasks write from background threads, so every access
// locks; the listener is called outside the lock.
public class AudioCacheMap implements CacheManager, Parcelable {

  // Shared placeholder; its setters do nothing.
  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  // Version of the saved file format (AudioCacheSaver / AudioCacheLoader).
  private static final int FILE_VERSION = 1;

  /**
   * Every access holds this object's monitor, except in readFrom, which fills a map that no other
   * code has seen yet.
   */
  private final HashMap<String, CacheItem> items = new HashMap<>();
  private StatusListener listener;

  // The entry for uri, created if missing. EMPTY keeps nothing.
  private CacheItem edit(final String uri) {
    // Callers must hold the monitor. On EMPTY the new record is returned but not stored, so writes
    // to it are lost and later reads still give the defaults.
    CacheItem item = items.get(uri);
    if (item == null) {
      item = new CacheItem();
      if (this != EMPTY) {
        items.put(uri, item);
      }
    }
    return item;
  }

  @Override
  public String getCacheDirPath() {
    // The same directory for every map, under the JVM temp dir; for example "/tmp/audiocache" when
    // java.io.tmpdir is "/tmp".
    return System.getProperty("java.io.tmpdir") + "/audiocache";
  }

  @Override
  public synchronized void setListener(final StatusListener listener) {
    if (this != EMPTY) {
      this.listener = listener;
    }
  }

  @Override
  public synchronized void setSize(final String uri, final int size) {
    edit(uri).size = size;
  }

  @Override
  public void setStatusAndSize(final String uri, final int size, final CacheItem.CacheState newStatus) {
    // The listener is read under the lock but called after the lock is released, so listener code
    // never runs while this map is held.
    final StatusListener l;
    synchronized (this) {
      final CacheItem item = edit(uri);
      item.size = size;
      item.state = newStatus;
      l = listener;
    }
    if (l != null) {
      l.onStatusChanged(uri, newStatus);
    }
  }

  @Override
  public void setStatus(final String uri, final CacheItem.CacheState newStatus) {
    // Same pattern as setStatusAndSize: a listener replaced between the snapshot and the call
    // still receives this one change.
    final StatusListener l;
    synchronized (this) {
      edit(uri).state = newStatus;
      l = listener;
    }
    if (l != null) {
      l.onStatusChanged(uri, newStatus);
    }
  }

  @Override
  public synchronized void setPath(final String uri, final String path) {
    edit(uri).path = path;
  }

  @Override
  public synchronized void setDownloaded(final String uri, final boolean downloaded) {
    edit(uri).downloaded = downloaded;
  }

  @Override
  public synchronized CacheItem getItem(final String uri) {
    final CacheItem item = items.get(uri);
    // An unknown uri gets CacheItem.empty() and, unlike with the setters, no record is added.
    return (item != null) ? item.copy() : CacheItem.empty();
  }

  @Override
  public synchronized boolean contains(final String uri) {
    // True as soon as any setter has touched the uri, even before a download finishes; isCached
    // also requires the downloaded flag.
    return items.containsKey(uri);
  }

  @Override
  public synchronized boolean isCached(final String uri) {
    final CacheItem item = items.get(uri);
    return item != null && item.downloaded;
  }

  @Override
  public synchronized CacheItem.CacheState getStatus(final String uri) {
    final CacheItem item = items.get(uri);
    // Unknown uris report NONE here and "" from getPath, so callers need no null checks.
    return (item != null) ? item.state : CacheItem.CacheState.NONE;
  }

  @Override
  public synchronized String getPath(final String uri) {
    final CacheItem item = items.get(uri);
    return (item != null) ? item.path : "";
  }

  // A name-based UUID of the uri, plus the extension of its last path segment.
  @Override
  public String getLocalName(final String uri) {
    String name = uri.replaceFirst("[?#].*$", "");
    name = name.substring(name.lastIndexOf('/') + 1);
    final int dot = name.lastIndexOf('.');
    // nameUUIDFromBytes gives a type 3 UUID, so the same uri always maps to the same name;
    // getBytes uses the platform default charset.
    return UUID.nameUUIDFromBytes(uri.getBytes())
        + ((dot >= 0) ? name.substring(dot) : "");
  }

  @Override
  public String makePath(final String uri) {
    // Pure string building; the directory is neither created nor checked.
    return getCacheDirPath() + "/" + getLocalName(uri);
  }

  // Saved file: the version, the count, then uri, path, size, downloaded, state name per item.
  synchronized void writeTo(final DataOutputStream out) throws IOException {
    // readFrom reads these fields in exactly this order, so a layout change needs a new
    // FILE_VERSION, which makes older files fail to load. writeUTF throws UTFDataFormatException,
    // an IOException, for any string over 65535 encoded bytes.
    out.writeInt(FILE_VERSION);
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      final CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.path);
      out.writeInt(item.size);
      out.writeBoolean(item.downloaded);
      // The state is stored by its enum name, so renaming a CacheState constant makes existing
      // files fail to load.
      out.writeUTF(item.state.name());
    }
  }

  static AudioCacheMap readFrom(final DataInputStream in) throws IOException {
    // Any other version fails the whole load instead of guessing the layout.
    if (in.readInt() != FILE_VERSION) {
      throw new IOException("Unknown cache file version");
    }
    final AudioCacheMap map = new AudioCacheMap();
    final int count = in.readInt();
    for (int i = 0; i < count; ++i) {
      final String uri = in.readUTF();
      final CacheItem item = new CacheItem();
      item.path = in.readUTF();
      item.size = in.readInt();
      item.downloaded = in.readBoolean();
      try {
        // An unknown state name becomes an IOException, so callers see one failure type for bad
        // data.
        item.state = CacheItem.CacheState.valueOf(in.readUTF());
      } catch (final IllegalArgumentException e) {
        throw new IOException("Unknown cache state", e);
      }
      // If a uri appears twice, the later entry replaces the earlier one.
      map.items.put(uri, item);
    }
    return map;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  // The parcel carries the bytes of the saved file.
  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    // Reusing the file format keeps the parcel and the saved file in step. writeToParcel cannot
    // declare IOException, so one is rethrown unchecked.
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      writeTo(new DataOutputStream(bytes));
    } catch (final IOException e) {
      throw new UncheckedIOException(e);
    }
    dest.writeByteArray(bytes.toByteArray());
  }

  public static final Parcelable.Creator<AudioCacheMap> CREATOR =
      new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
          try {
            // Parses the byte array that writeToParcel produced; bad bytes surface as
            // UncheckedIOException.
            return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
          } catch (final IOException e) {
            throw new UncheckedIOException(e);
          }
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
          return new AudioCacheMap[size];
        }
      };

}
