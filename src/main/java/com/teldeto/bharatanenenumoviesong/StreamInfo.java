/*
 * Holds the seven figures of a SHOUTcast status line and cannot be changed after construction.
 * parse builds one from the page body, or returns null if the body is not seven comma-separated
 * fields with six integers. empty() hands out one shared instance with zero figures and an empty
 * title.
 */
package com.teldeto.bharatanenenumoviesong;

/**
 * The figures of a SHOUTcast-v1 status page (7.html).
 */
final class StreamInfo {

  /**
   * A single instance, so callers can test for "no figures" by identity.
   */
  private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

  final int currentListeners;
  // 1 when the source is connected.
  final int online;
  final int peakListeners;
  final int maxListeners;
  final int uniqueListeners;
  // In kbps.
  final int bitrate;
  private final String title;

  private StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                     int uniqueListeners, int bitrate, String title) {
    this.currentListeners = currentListeners;
    this.online = online;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.title = title;
  }

  /** The shared "no stream figures" value; callers compare it with ==. */
  static StreamInfo empty() {
    return EMPTY;
  }

  /** The song title, never null. */
  String getTitle() {
    return title;
  }

  /**
   * Parses the body text of 7.html:
   * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
   * Returns null when the text is not in that form.
   */
  static StreamInfo parse(String text) {
    // The limit keeps commas in the song title.
    final String[] fields = text.trim().split(",", 7);
    // Example: "5,1,9,100,7,128,Artist - Song, Live" gives seven fields with title "Artist - Song,
    // Live"; "5,1,9" gives three fields and so null.
    if (fields.length != 7) {
      return null;
    }
    try {
      // Each number is trimmed, so " 5" parses; a field like "1.5" or an empty one throws
      // NumberFormatException and the whole parse returns null.
      return new StreamInfo(Integer.parseInt(fields[0].trim()),
                            Integer.parseInt(fields[1].trim()),
                            Integer.parseInt(fields[2].trim()),
                            Integer.parseInt(fields[3].trim()),
                            Integer.parseInt(fields[4].trim()),
                            Integer.parseInt(fields[5].trim()),
                            fields[6].trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
