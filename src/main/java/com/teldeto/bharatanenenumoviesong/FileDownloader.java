/*
 * Downloads one uri to a local path for each queued intent and reports each stage as an app-only
 * broadcast that carries FROM_URI. onStartCommand runs on the main thread as each intent arrives
 * and records CANCEL requests in the shared cancelled set. onHandleIntent then runs the download
 * intents one after another on the worker thread and polls that set between reads. Data goes to a
 * .part file first and is renamed to TO_PATH only after a full read, so the target path never
 * holds a partial file.
 */
package com.teldeto.bharatanenenumoviesong;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

// Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports by broadcast.
public class FileDownloader extends IntentService {

  // Uris whose running download must stop. Set in onStartCommand, since onHandleIntent is busy.
  private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null && "com.teldeto.bharatanenenumoviesong.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      cancelled.add(intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI"));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // Download intents carry no action, so any intent that has one, such as CANCEL, ends here
    // without work.
    if (intent.getAction() != null) {
      return; // CANCEL was handled in onStartCommand
    }
    final String uri = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI");
    final String path = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.TO_PATH");
    final String accept = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.ACCEPT_HEADER");
    final boolean autoplay = intent.getBooleanExtra("com.teldeto.bharatanenenumoviesong.extra.AUTOPLAY", false);
    final boolean overwrite = intent.getBooleanExtra("com.teldeto.bharatanenenumoviesong.extra.OVERWRITE", false);
    final ArrayList<String> unacceptable =
      intent.getStringArrayListExtra("com.teldeto.bharatanenenumoviesong.extra.UNACCEPTABLE_MIME_TYPES");

    final File file = new File(path);
    // An existing file is reported DOWNLOADED without any network request unless OVERWRITE is set.
    if (!overwrite && file.exists()) {
      sendDownloaded(uri, path, autoplay);
      return;
    }
    // A cancel recorded before this download began is dropped here, so only a cancel that arrives
    // during the transfer stops it.
    cancelled.remove(uri); // a stale cancel for an earlier download
    final File temp = new File(path + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(uri).openConnection();
      connection.setRequestProperty("Accept", accept);
      final int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + code + " for " + uri);
      }
      final String type = connection.getContentType();
      // Parameters are stripped and case is folded before the check, e.g. "Audio/MPEG; charset=x"
      // becomes "audio/mpeg".
      if (type != null && unacceptable != null
          && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
        throw new IOException("Unacceptable content type " + type + " for " + uri);
      }

      // DOWNLOADING goes out only after the status code and content type were accepted, and it
      // carries the target path.
      final Intent downloading = result("com.teldeto.bharatanenenumoviesong.FileDownloader.broadcast.DOWNLOADING", uri);
      downloading.putExtra("com.teldeto.bharatanenenumoviesong.extra.TO_PATH", path);
      sendBroadcast(downloading);

      boolean stopped = false;
      final InputStream in = connection.getInputStream();
      final OutputStream out = new FileOutputStream(temp);
      try {
        final byte[] buffer = new byte[8192];
        int count;
        // The cancel flag is checked before each read of up to 8192 bytes. remove() also consumes
        // the flag, so it can't stop a later download of the same uri.
        while (!(stopped = cancelled.remove(uri)) && (count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
      } finally {
        out.close();
        in.close();
      }
      if (stopped) {
        temp.delete();
        sendBroadcast(result("com.teldeto.bharatanenenumoviesong.FileDownloader.broadcast.CANCELLED", uri));
        return;
      }
      // A failed rename is raised as IOException, so the catch below deletes the part file and
      // sends ERROR.
      if (!temp.renameTo(file)) {
        throw new IOException("Unable to rename " + temp + " to " + file);
      }
      sendDownloaded(uri, path, autoplay);
    } catch (final IOException e) {
      // A malformed URL, a non-200 code, a rejected type and any read or write failure all end
      // here as one ERROR broadcast with the exception message.
      temp.delete();
      final Intent error = result("com.teldeto.bharatanenenumoviesong.FileDownloader.broadcast.ERROR", uri);
      error.putExtra("com.teldeto.bharatanenenumoviesong.extra.ERROR_MESSAGE", e.getMessage());
      sendBroadcast(error);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private void sendDownloaded(final String uri, final String path, final boolean autoplay) {
    final Intent intent = result("com.teldeto.bharatanenenumoviesong.FileDownloader.broadcast.DOWNLOADED", uri);
    intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.TO_PATH", path);
    intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.AUTOPLAY", autoplay);
    sendBroadcast(intent);
  }

  // A broadcast for this app only, with category DEFAULT and FROM_URI.
  private Intent result(final String action, final String uri) {
    final Intent intent = new Intent(action);
    intent.setPackage(getPackageName());
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.FROM_URI", uri);
    return intent;
  }

}
