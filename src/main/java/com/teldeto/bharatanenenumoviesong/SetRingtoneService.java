/*
 * Each intent is handled on the IntentService worker thread, one at a time. The handler reads the
 * track, asset-folder and ringtone-type extras and maps the type to a public directory. It then
 * opens the track and writes it through the media store. Finally it sets the new entry as the
 * default sound of that type. The outcome is broadcast to this package only, as RINGTONE_SET or as
 * ERROR carrying a message. open, copy and result are the helpers for reading, writing and
 * building the reply intent.
 */
package com.teldeto.bharatanenenumoviesong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

// Copies a track into the public Ringtones / Notifications / Alarms folder, registers it in the
// MediaStore and makes it the default sound of that type. From Q on the media store places the
// file (RELATIVE_PATH); before Q the file is written by path and registered with its DATA column.
public class SetRingtoneService extends IntentService {

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final AudioItem item = intent.getParcelableExtra("com.teldeto.bharatanenenumoviesong.SetRingtoneService.AUDIO_ITEM");
    final String folder = intent.getStringExtra("com.teldeto.bharatanenenumoviesong.SetRingtoneService.AUDIO_FOLDER");
    // The fallback 0 matches none of TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4),
    // so a missing type extra ends at the error below.
    final int type = intent.getIntExtra("com.teldeto.bharatanenenumoviesong.SetRingtoneService.RINGTONE_TYPE", 0);
    final String directory;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        directory = Environment.DIRECTORY_RINGTONES;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        directory = Environment.DIRECTORY_NOTIFICATIONS;
        break;
      case RingtoneManager.TYPE_ALARM:
        directory = Environment.DIRECTORY_ALARMS;
        break;
      default:
        directory = null;
        break;
    }
    if (item == null || directory == null) {
      sendError("No track or no valid ringtone type");
      return;
    }

    try {
      // The url's last segment gives the extension, and the title when the item has none.
      String name = item.url.replaceFirst("[?#].*$", "");
      name = name.substring(name.lastIndexOf('/') + 1);
      final int dot = name.lastIndexOf('.');
      final String extension = (dot >= 0) ? name.substring(dot + 1) : "";
      final String title =
        (item.title != null && item.title.length() > 0) ? item.title : ((dot >= 0) ? name.substring(0, dot) : name);

      // Characters not allowed in file names on common file systems become '_', so title "A/B: C"
      // with extension mp3 gives "A_B_ C.mp3"; with no dot in the url the name has no extension.
      final String fileName = title.replaceAll("[\\\\/:*?\"<>|]", "_") + ((dot >= 0) ? "." + extension : "");
      // Lowercasing lets "MP3" match; an empty or unknown extension falls back to audio/mpeg.
      String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
      if (mimeType == null) {
        mimeType = "audio/mpeg";
      }
      final ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, title);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
      // Exactly one of the three flags is true, the one matching the chosen type.
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      final ContentResolver resolver = getContentResolver();
      final Uri uri;
      // Opened before the media store entry is added, so an unreadable track leaves none.
      try (InputStream in = open(item, folder)) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // The media store names the file and owns the DATA column; the entry stays pending
          // until the bytes are written.
          values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
          values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
          values.put(MediaStore.MediaColumns.IS_PENDING, 1);
          uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
          if (uri == null) {
            throw new IOException("Unable to add " + fileName + " to the media store");
          }
          // The content is written through the resolver, since from Q the app does not write the
          // file by path.
          final OutputStream out = resolver.openOutputStream(uri);
          if (out == null) {
            throw new IOException("Unable to write " + uri);
          }
          copy(in, out);
          // Only IS_PENDING is sent in the update, so the other columns are not rewritten; setting
          // it to 0 makes the entry visible to other apps.
          values.clear();
          values.put(MediaStore.MediaColumns.IS_PENDING, 0);
          resolver.update(uri, values, null, null);
        } else {
          final File dir = Environment.getExternalStoragePublicDirectory(directory);
          // The mkdirs result is not checked; if the directory is still missing, the
          // FileOutputStream below throws FileNotFoundException, which is reported as an error.
          dir.mkdirs();
          final File file = new File(dir, fileName);
          copy(in, new FileOutputStream(file));
          values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
          final Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
          // Any earlier row for the same path is removed first, so setting the same track again
          // leaves one entry rather than two.
          resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
          uri = resolver.insert(table, values);
          if (uri == null) {
            throw new IOException("Unable to add " + file + " to the media store");
          }
        }
      }
      // Runs after the input stream is closed. A SecurityException here, when the app may not
      // write system settings, is reported the same way as an IOException.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      sendBroadcast(result("com.teldeto.bharatanenenumoviesong.SetRingtoneService.RINGTONE_SET"));
    } catch (final IOException | SecurityException e) {
      sendError(e.toString());
    }
  }

  /**
   * Copies in 8 KB chunks and always closes the output, even on failure; the caller closes the
   * input.
   */
  private static void copy(final InputStream in, final OutputStream out) throws IOException {
    try {
      final byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    } finally {
      out.close();
    }
  }

  // An asset (under the playlist's folder), a local file, or a download.
  private InputStream open(final AudioItem item, final String folder) throws IOException {
    if (item.isAsset()) {
      return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url);
    }
    if (item.url.startsWith("/")) {
      return new FileInputStream(item.url);
    }
    return new URL(item.url).openStream();
  }

  private void sendError(final String message) {
    final Intent intent = result("com.teldeto.bharatanenenumoviesong.SetRingtoneService.ERROR");
    intent.putExtra("com.teldeto.bharatanenenumoviesong.extra.ERROR_MESSAGE", message);
    sendBroadcast(intent);
  }

  /**
   * setPackage restricts delivery to this app's receivers, and CATEGORY_DEFAULT lets filters that
   * declare it match.
   */
  private Intent result(final String action) {
    final Intent intent = new Intent(action);
    intent.setPackage(getPackageName());
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

}
