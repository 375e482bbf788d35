/*
 * Describes one playlist entry and how it is fetched; TrackType maps the tokens from the
 * track-type arrays to asset, remote file, live stream and podcast. Identity checks compare url,
 * title and type only, and treat the shared EMPTY sentinel as matching nothing. Artist, album and
 * year stay null until set. All fields go through a Parcel in a fixed order.
 */
package com.teldeto.bharatanenenumoviesong;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

  /**
   * Kind of a playlist entry, written as a token in the _track_types arrays.
   */
  public enum TrackType {
    ASSET("asset"),
    REMOTE_FILE("file"),
    LIVE_STREAM("stream"),
    PODCAST("podcast");

    /**
     * The text form used in resources; parse matches it exactly and case-sensitively.
     */
    public final String token;

    TrackType(final String token) {
      this.token = token;
    }

    public boolean isLiveStream() {
      return this == LIVE_STREAM;
    }

    /** The type for a token, or null if the token is unknown. */
    public static TrackType parse(final String token) {
      // Scans the constants in order; a null or unmatched token returns null instead of throwing
      // as valueOf would.
      if (token != null) {
        for (final TrackType type : values()) {
          if (type.token.equals(token)) {
            return type;
          }
        }
      }
      return null;
    }
  }

  /**
   * Its type is null, so isAsset, isDownloadable and showsUrl are all false for it.
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", null);

  public String url;
  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;
  public TrackType trackType;

  public AudioItem(final String url, final String title, final String description, final TrackType type) {
    this.url = url;
    this.title = title;
    this.description = description;
    this.trackType = type;
  }

  /** The shared sentinel that matches no real item. */
  public static AudioItem empty() {
    return EMPTY;
  }

  public boolean isAsset() {
    return trackType == TrackType.ASSET;
  }

  public boolean isDownloadable() {
    return trackType == TrackType.REMOTE_FILE;
  }

  /** True for a web link, whose URL is shown with the title. */
  public boolean showsUrl() {
    // True for file, stream and podcast entries; false for assets and for items without a type.
    return trackType != null && !isAsset();
  }

  /** Same url, title and type; false for null and empty(). */
  public boolean isSameAs(final AudioItem other) {
    // EMPTY is checked by identity, so even EMPTY.isSameAs(EMPTY) is false. Description and
    // metadata are ignored: two items with the same url, title and type but different artists
    // count as the same.
    if (other == null || this == EMPTY || other == EMPTY) {
      return false;
    }
    return Objects.equals(url, other.url) && Objects.equals(title, other.title) && trackType == other.trackType;
  }

  public static boolean areSame(final AudioItem a, final AudioItem b) {
    // A null on either side gives false.
    return a != null && a.isSameAs(b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    dest.writeString(url);
    dest.writeString(title);
    dest.writeString(description);
    dest.writeString(artist);
    dest.writeString(album);
    dest.writeString(year);
    // The type is written as its enum name, not its token, and read back with valueOf; the read
    // order in CREATOR must match this write order.
    dest.writeString((trackType != null) ? trackType.name() : null);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(final Parcel in) {
      final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      final String type = in.readString();
      item.trackType = (type != null) ? TrackType.valueOf(type) : null;
      return item;
    }

    @Override
    public AudioItem[] newArray(final int size) {
      return new AudioItem[size];
    }
  };
}
