/*
 * Fetches the status page of a SHOUTcast v1 server on a background thread and returns the parsed
 * StreamInfo. doInBackground derives the page URL from the stream URL, sends a browser user agent,
 * reads a capped amount of text and parses the HTML body. On failure it records an error code in a
 * field, which onPostExecute hands to the listener together with the url.
 */
package com.teldeto.bharatanenenumoviesong;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SHOUTcast-v1 status page (7.html) of a live stream. params[0] is the stream URL.
 */
final class MetadataTask extends AsyncTask<String, Void, StreamInfo> implements TrackInfoLoader {

  /** Gets the result on the UI thread; on failure onError comes first, then onResult(empty()). */
  interface ResultListener {
    void onResult(StreamInfo info);

    void onError(String url, int code);
  }

  // v1 servers send the audio stream instead of the page to non-browser clients.
  private static final String USER_AGENT =
      "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) "
      + "Chrome/120.0.0.0 Mobile Safari/537.36";
  private static final int TIMEOUT_MS = 10000;
  // The page is tiny; reading stops here in case a stream is sent anyway.
  private static final int MAX_CHARS = 16384;
  private static final Pattern BODY =
      Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private final ResultListener listener;
  private String url;
  /**
   * Set only on failure: -1 for an unusable URL or a non-200 response, -2 for an I/O error, and -3
   * when no body could be parsed.
   */
  private int errorCode;

  MetadataTask(ResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected StreamInfo doInBackground(String... params) {
    url = params[0];
    final URL page;
    try {
      // Only scheme, host and port carry over to the page URL; getPort() is -1 when the stream URL
      // names no port, which keeps the scheme's default port.
      final URL stream = new URL(url);
      final String scheme = stream.getProtocol();
      // Non-HTTP schemes and URLs without a host are refused before any connection is opened.
      if ((!"http".equals(scheme) && !"https".equals(scheme))
          || stream.getHost().length() == 0) {
        errorCode = -1;
        return null;
      }
      // Any path of the stream URL (e.g. "/;stream.mp3") is dropped.
      page = new URL(scheme, stream.getHost(), stream.getPort(), "/7.html");
    } catch (MalformedURLException e) {
      errorCode = -1;
      return null;
    }

    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection)page.openConnection();
      connection.setRequestProperty("User-Agent", USER_AGENT);
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        errorCode = -1;
        return null;
      }
      // BODY is non-greedy, so it takes the text up to the first closing body tag; a page without
      // a body gives null and error -3.
      final Matcher body = BODY.matcher(read(connection.getInputStream()));
      final StreamInfo info = body.find() ? StreamInfo.parse(body.group(1)) : null;
      if (info == null) {
        errorCode = -3;
      }
      return info;
    } catch (IOException e) {
      errorCode = -2;
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(StreamInfo info) {
    if (info == null) {
      listener.onError(url, errorCode);
      info = StreamInfo.empty();
    }
    listener.onResult(info);
  }

  private static String read(InputStream in) throws IOException {
    final StringBuilder text = new StringBuilder();
    final Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
    try {
      final char[] buffer = new char[1024];
      int count;
      // The cap is checked before each read of up to 1024 chars, so up to MAX_CHARS + 1023 chars
      // may be kept.
      while (text.length() < MAX_CHARS && (count = reader.read(buffer)) != -1) {
        text.append(buffer, 0, count);
      }
    } finally {
      reader.close();
    }
    return text.toString();
  }
}
