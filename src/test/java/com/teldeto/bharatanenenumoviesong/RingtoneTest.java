/*
 * Sets a track as ringtone, notification sound or alarm sound, both through the context menu
 * (Host.choose) and by starting SetRingtoneService directly with its intent extras. setUp grants
 * everything the flow needs (storage permission, write settings, mounted storage), so each refusal
 * test takes one of these away and expects a toast with no service started. assertDefault delivers
 * the queued work, reads the system default for the type and checks the media store row's flags
 * and bytes. The error test instead collects the service's broadcasts and checks that no media
 * store row is left behind.
 */
package com.teldeto.bharatanenenumoviesong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.teldeto.bharatanenenumoviesong.Host.choose;
import static com.teldeto.bharatanenenumoviesong.Host.contextMenu;
import static com.teldeto.bharatanenenumoviesong.Host.position;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Set as ringtone / notification / alarm sound, from a track's context menu to the system default. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
  /**
   * One prefix is used for the service's extra keys (AUDIO_ITEM, AUDIO_FOLDER, RINGTONE_TYPE) and
   * for its broadcast actions, so the error test can strip it to read the action suffix.
   */
  private static final String EXTRA = "com.teldeto.bharatanenenumoviesong.SetRingtoneService.";

  private Host host;

  @Before
  public void setUp() {
    host = new Host();
    // Storage permission, write settings and mounted external storage together are what let the
    // flow reach the service; each refusal test removes one of them.
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    host.allowWriteSettings(true);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  @Test
  public void setsBundledTrackAsRingtone() throws Exception {
    choose(host.open(Audio303871.class).get(), 0, R.string.audio_context_menu_ringtone);
    assertDefault(RingtoneManager.TYPE_RINGTONE, asset("Audio303871/morning_song.ogg"), "Morning Song");
  }

  @Test
  public void setsBundledTrackAsNotificationSound() throws Exception {
    choose(host.open(Audio304521.class).get(), 1, R.string.audio_context_menu_notification_sound);
    assertDefault(RingtoneManager.TYPE_NOTIFICATION, asset("Audio304521/sunset_melody.wav"), "Sunset Melody");
  }

  @Test
  public void setsBundledTrackAsAlarmSound() throws Exception {
    choose(host.open(Audio304541.class).get(), 0, R.string.audio_context_menu_alarm_sound);
    assertDefault(RingtoneManager.TYPE_ALARM, asset("Audio304541/opening_theme.ogg"), "Opening Theme");
  }

  @Test
  public void setsRemoteTrackByDownloadingIt() throws Exception {
    // Row 2 of Audio303871 is a remote track, so the shared server must be up; the expected bytes
    // are the server's own track.wav, which shows the file was downloaded.
    StandInServer.shared();
    choose(host.open(Audio303871.class).get(), 2, R.string.audio_context_menu_notification_sound);
    assertDefault(RingtoneManager.TYPE_NOTIFICATION,
        Files.readAllBytes(new File("stubs/server/music/track.wav").toPath()), "Remote Song");
  }

  @Test
  public void refusesLiveStream() throws Exception {
    // Row 2 of Audio304521 is a live stream, which is refused before any service starts.
    choose(host.open(Audio304521.class).get(), 2, R.string.audio_context_menu_ringtone);
    assertRefused("A live stream cannot be set as Ringtone");
  }

  @Test
  public void refusesRingtoneWithoutTelephonyButNotOtherSounds() throws Exception {
    final Activity activity = host.open(Audio304521.class).get();
    final AlertDialog menu = contextMenu(activity, 0);
    // The phone type changes after the menu was built, so the open menu still has the ringtone
    // entry, and clicking it reaches the refusal.
    shadowOf((TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE))
        .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    shadowOf(menu).clickOnItem(position(activity, menu, R.string.audio_context_menu_ringtone));
    assertRefused("A ringtone cannot be set on a device without a phone");
    // Without a phone the menu no longer offers the ringtone, but a notification sound still works.
    assertEquals(-1, position(activity, contextMenu(activity, 0), R.string.audio_context_menu_ringtone));
    choose(activity, 0, R.string.audio_context_menu_notification_sound);
    assertDefault(RingtoneManager.TYPE_NOTIFICATION, asset("Audio304521/sunrise_melody.ogg"), "Sunrise Melody");
  }

  @Test
  public void refusesWithoutExternalStorage() throws Exception {
    // With storage unmounted the alarm request is refused with a toast that names the sound type.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    choose(host.open(Audio303871.class).get(), 1, R.string.audio_context_menu_alarm_sound);
    assertRefused("Unable to set Alarm sound: no external storage");
  }

  @Test
  public void asksForWriteSettingsAndContinuesWhenGranted() throws Exception {
    host.allowWriteSettings(false);
    final Activity activity = host.open(Audio304541.class).get();
    choose(activity, 1, R.string.audio_context_menu_ringtone);
    // While write settings are denied, choosing the ringtone only shows a dialog and starts no
    // service yet.
    assertNull(shadowOf(host.app).peekNextStartedService());
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    // The settings screen is started for a result with request code 50, and that result is what
    // resumes the flow.
    assertEquals(50, request.requestCode);
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
    assertEquals("package:" + host.app.getPackageName(), request.intent.getDataString());
    host.allowWriteSettings(true);
    // Granting first and then returning RESULT_OK finishes the pending request for row 1, the
    // closing theme.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    assertDefault(RingtoneManager.TYPE_RINGTONE, asset("Audio304541/closing_theme.wav"), "Closing Theme");
  }

  @Test
  public void serviceCopiesLocalFilesAndAssetsWithoutFolder() throws Exception {
    final File file = File.createTempFile("local", ".wav");
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(asset("Audio303871/evening_song.wav"));
    }
    // Type 4 is RingtoneManager.TYPE_ALARM; a REMOTE_FILE item whose url is a local absolute path
    // is copied as it is, with an empty folder.
    start(new AudioItem(file.getAbsolutePath(), "Local Song", "", AudioItem.TrackType.REMOTE_FILE), "", 4);
    assertDefault(RingtoneManager.TYPE_ALARM, asset("Audio303871/evening_song.wav"), "Local Song");
    // Type 2 is TYPE_NOTIFICATION; with a null folder the asset path is used as given, and the
    // empty title falls back to the file name without its extension, "sunrise_melody".
    start(new AudioItem("Audio304521/sunrise_melody.ogg", "", "", AudioItem.TrackType.ASSET), null, 2);
    assertDefault(RingtoneManager.TYPE_NOTIFICATION, asset("Audio304521/sunrise_melody.ogg"), "sunrise_melody");
  }

  @Test
  public void serviceReportsErrorsAndKeepsTheDefault() throws Exception {
    final AudioItem asset = new AudioItem("morning_song.ogg", "Morning Song", "", AudioItem.TrackType.ASSET);
    // Three bad starts: no item at all, type 3 (which is none of TYPE_RINGTONE 1,
    // TYPE_NOTIFICATION 2 or TYPE_ALARM 4) and a folder that makes the asset path unreadable.
    start(null, "Audio303871", 1);
    start(asset, "Audio303871", 3);
    start(asset, "NoSuchFolder", 1);
    host.deliver();
    final List<String> actions = new ArrayList<>();
    for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
      // Only the service's own broadcasts count; each must carry an error message, be limited to
      // this app's package and have the default category.
      if (intent.getAction().startsWith(EXTRA)) {
        actions.add(intent.getAction().substring(EXTRA.length()));
        assertNotNull(intent.getStringExtra("com.teldeto.bharatanenenumoviesong.extra.ERROR_MESSAGE"));
        assertEquals(host.app.getPackageName(), intent.getPackage());
        assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
      }
    }
    // Exactly one ERROR per bad start and nothing else, so no start was silently dropped or
    // reported as a success.
    assertEquals(List.of("ERROR", "ERROR", "ERROR"), actions);
    // None of the failures may change the ringtone default, which had never been set and so stays
    // null.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    // The unreadable asset leaves no entry behind.
    try (Cursor rows = host.app.getContentResolver().query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
      assertEquals(0, rows.getCount());
    }
  }

  // --- the user's steps

  private void start(AudioItem item, String folder, int type) throws Exception {
    // Starts the service just as the app would, with the three extras under the service's prefixed
    // keys.
    host.app.startService(new Intent(host.app, SetRingtoneService.class)
        .putExtra(EXTRA + "AUDIO_ITEM", item)
        .putExtra(EXTRA + "AUDIO_FOLDER", folder)
        .putExtra(EXTRA + "RINGTONE_TYPE", type));
  }

  // --- the device

  private void assertRefused(String toast) throws Exception {
    // A refusal starts no service and leaves exactly this toast as the latest one.
    assertNull(shadowOf(host.app).peekNextStartedService());
    assertEquals(toast, ShadowToast.getTextOfLatestToast());
  }

  /** The default for the type is a new media store entry of that kind holding the asset's bytes. */
  private void assertDefault(int type, byte[] expected, String title) throws Exception {
    // The copy runs as queued work, so it has to be delivered before the default can be read.
    host.deliver();
    final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    assertNotNull(uri);
    try (Cursor row = host.app.getContentResolver().query(uri,
        new String[] {"title", "is_ringtone", "is_notification", "is_alarm", "is_music", "is_pending"},
        null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals(title, row.getString(0));
      // Each is_ flag is 1 only for the type that was set; is_music must stay off, and is_pending
      // 0 means the entry was finished rather than left half written.
      assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getInt(1) == 1);
      assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, row.getInt(2) == 1);
      assertEquals(type == RingtoneManager.TYPE_ALARM, row.getInt(3) == 1);
      assertFalse(row.getInt(4) == 1);
      assertEquals(0, row.getInt(5));
    }
    // Compares the entry's full content with the source, which proves the bytes were copied and
    // not merely linked.
    assertArrayEquals(expected, bytes(host.app.getContentResolver().openInputStream(uri)));
  }

  private byte[] asset(String path) throws IOException {
    return bytes(host.app.getAssets().open(path));
  }

  private static byte[] bytes(InputStream in) throws IOException {
    // Wrapping the stream passed in makes this method close it, even when the read fails.
    try (InputStream stream = in) {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      stream.transferTo(out);
      return out.toByteArray();
    }
  }
}
