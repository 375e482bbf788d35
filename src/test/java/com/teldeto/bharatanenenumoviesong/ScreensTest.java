/*
 * Checks the three launcher screens the way a user meets them: action bar title, first tracks,
 * tinted music controls, the up button, the options menu and the permission dialogs behind "set as
 * ringtone". Each test loops over host.launcherScreens() and reads state from the toolbar with id
 * action_bar, using small helpers: bar and item find views and menu items, select performs an item
 * and delivers its work, tint reads a control's colour and confirm checks the dialog now showing.
 * Write settings are denied or granted through host.allowWriteSettings, and the storage rationale
 * is forced on so both permission dialogs appear.
 */
package com.teldeto.bharatanenenumoviesong;

import static com.teldeto.bharatanenenumoviesong.Host.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The three player screens as a user meets them: launcher entry, action bar, menu, dialogs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
  /**
   * A new Host per test, so opened screens and recorded intents never carry over.
   */
  private Host host;

  @Before
  public void setUp() {
    // Called for its side effect only, so the shared server is up before any screen loads its
    // tracks.
    StandInServer.shared();
    host = new Host();
  }

  /**
   * The screens use this Toolbar as their support action bar, so title, up button and menu are all
   * read from it.
   */
  private static Toolbar bar(Activity activity) {
    return activity.findViewById(R.id.action_bar);
  }

  private static int tint(Activity activity, int id) {
    final ImageView view = activity.findViewById(id);
    // The control's tint is read back as the colour of its PorterDuffColorFilter; a control tinted
    // some other way fails the cast.
    return ((PorterDuffColorFilter) view.getColorFilter()).getColor();
  }

  @Test
  public void eachLauncherEntryOpensItsScreenWithTitleTracksAndTintedControls() throws Exception {
    final List<Class<? extends Activity>> screens = host.launcherScreens();
    // Exactly three entries, so a lost or extra launcher activity fails here before the loop.
    assertEquals(3, screens.size());
    for (Class<? extends Activity> cls : screens) {
      final Activity activity = host.open(cls).get();
      final Resources res = activity.getResources();
      final String name = cls.getSimpleName();
      // Resources follow the class's simple name, e.g. Audio303871_activity_title and
      // Audio303871_track_titles.
      assertEquals(res.getString(res.getIdentifier(name + "_activity_title", "string", host.app.getPackageName())),
          bar(activity).getTitle().toString());

      final RecyclerView list = activity.findViewById(R.id.recycler);
      final String[] titles =
          res.getStringArray(res.getIdentifier(name + "_track_titles", "array", host.app.getPackageName()));
      // Only the first two rows are compared against the titles array.
      for (int i = 0; i < 2; i++) {
        assertEquals(name, titles[i],
            ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
      }

      final View controls = activity.findViewById(R.id.music_controls);
      assertTrue(name, controls.isShown());
      assertEquals(res.getColor(R.color.colorPrimary), ((ColorDrawable) controls.getBackground()).getColor());
      // ThemeOverlay.AppCompat.Dark.ActionBar gives white text, unlike the 0xDFFFFFFF default.
      assertEquals(name, 0xFFFFFFFF, tint(activity, R.id.play));
      assertEquals(name, 0xFFFFFFFF, tint(activity, R.id.next));
      // With shuffle and repeat off their indicators share one tint that is neither white nor the
      // primary colour, so "off" looks different from "on" and from the bar.
      final int off = tint(activity, R.id.indicator_shuffle);
      assertNotEquals(name, 0xFFFFFFFF, off);
      assertNotEquals(name, res.getColor(R.color.colorPrimary), off);
      assertEquals(name, off, tint(activity, R.id.indicator_repeat));
    }
  }

  @Test
  public void upStartsTheParentNamedInActivityClasses() throws Exception {
    // The root screen Audio303871 must not have the home-as-up bit set in its display options.
    assertEquals(0, host.open(Audio303871.class).get().getSupportActionBar().getDisplayOptions()
        & ActionBar.DISPLAY_HOME_AS_UP);
    for (Class<? extends AndromoActivity> cls : new Class[] {Audio304521.class, Audio304541.class}) {
      final Activity activity = host.open(cls).get();
      final Toolbar bar = bar(activity);
      View up = null;
      // The up button has no id, so the last ImageButton child of the toolbar is taken as it.
      for (int i = 0; i < bar.getChildCount(); i++) {
        if (bar.getChildAt(i) instanceof ImageButton) {
          up = bar.getChildAt(i);
        }
      }
      assertTrue(up.isShown());
      up.performClick();
      final Intent started = shadowOf(activity).getNextStartedActivity();
      assertEquals(Audio303871.class.getName(), started.getComponent().getClassName());
      // Up returns to Audio303871 with CLEAR_TOP and finishes the current screen, instead of
      // stacking a new parent.
      assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
      assertTrue(activity.isFinishing());
    }
  }

  private static MenuItem item(Activity activity, int id) {
    return bar(activity).getMenu().findItem(id);
  }

  private void select(Activity activity, int id) throws Exception {
    // Fails with a clear assertion when the item is missing, not with an exception from
    // performIdentifierAction.
    assertNotNull(item(activity, id));
    bar(activity).getMenu().performIdentifierAction(id, 0);
    host.deliver();
  }

  @Test
  public void optionsMenuOffersShareRefreshModesStopAndCurrentTrack() throws Exception {
    for (Class<? extends Activity> cls : host.launcherScreens()) {
      final Activity activity = host.open(cls).get();
      final String name = cls.getSimpleName();
      // Share is looked up as a view in the bar, while the other entries are read as menu items.
      assertNotNull(name, bar(activity).findViewById(R.id.share));
      for (int id : new int[] {R.id.shuffle_mode, R.id.repeat_mode, R.id.stop, R.id.goto_current_track}) {
        assertTrue(name, item(activity, id).isVisible());
      }
      // Only the podcast playlist can be expanded.
      assertEquals(name, cls == Audio304541.class, item(activity, R.id.refresh) != null);

      // Shuffle and repeat choices behave as checkable groups: selecting one checks it, and
      // shuffle on turns its indicator white.
      select(activity, R.id.shuffle_mode_on);
      select(activity, R.id.repeat_mode_all);
      assertTrue(name, item(activity, R.id.shuffle_mode_on).isChecked());
      assertTrue(name, item(activity, R.id.repeat_mode_all).isChecked());
      assertEquals(name, 0xFFFFFFFF, tint(activity, R.id.indicator_shuffle));
      select(activity, R.id.shuffle_mode_off);
      select(activity, R.id.repeat_mode_single);
      assertTrue(name, item(activity, R.id.shuffle_mode_off).isChecked());
      assertTrue(name, item(activity, R.id.repeat_mode_single).isChecked());
      select(activity, R.id.repeat_mode_off);
      assertTrue(name, item(activity, R.id.repeat_mode_off).isChecked());

      select(activity, R.id.goto_current_track);
      // Nothing has played yet, so "go to current track" can only answer with the no-current-track
      // toast.
      assertEquals(name, activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

      select(activity, R.id.share);
      final Intent share = shadowOf(activity).getNextStartedActivity();
      assertEquals(name, Intent.ACTION_SEND, share.getAction());
      // The share text must name the app, whichever screen sends it.
      assertTrue(name, share.getStringExtra(Intent.EXTRA_TEXT)
          .contains(activity.getString(R.string.app_name)));

      // Left undelivered so the start intent stays queued and getNextStartedService can return it.
      bar(activity).getMenu().performIdentifierAction(R.id.stop, 0);  // not delivered, to read it
      final Intent stop = shadowOf(host.app).getNextStartedService();
      // The stop intent must use AudioService's own stop action and target that service's class.
      assertEquals(name, host.service(AudioService.class).getStopAction(), stop.getAction());
      assertEquals(name, AudioService.class.getName(), stop.getComponent().getClassName());
    }
  }

  /** The confirm dialog now showing, after checking its message and both buttons. */
  private static AlertDialog confirm(Activity activity, int message) {
    // Only the latest dialog is checked, so callers must call this right after the step that shows
    // the dialog.
    final Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
    final AlertDialog alert = (AlertDialog) dialog;
    assertEquals(activity.getString(message),
        ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    assertEquals(activity.getString(android.R.string.yes),
        alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    assertEquals(activity.getString(android.R.string.no),
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    return alert;
  }

  @Test
  public void ringtonePermissionDialogsAskForWhatTheirYesButtonSays() throws Exception {
    // Forcing the rationale makes the storage dialog appear instead of asking for the permission
    // at once.
    shadowOf(host.app.getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    for (Class<? extends Activity> cls : host.launcherScreens()) {
      final Activity activity = host.open(cls).get();
      final ShadowActivity shadow = shadowOf(activity);
      // Denied only after the screen opens, so just the ringtone flow meets the write-settings
      // dialog.
      host.allowWriteSettings(false);
      choose(activity, 0, R.string.audio_context_menu_ringtone);
      // Write settings are asked for first; its yes button opens the system settings screen for
      // this package.
      confirm(activity, R.string.write_settings_permission_request)
          .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      host.deliver();
      final ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());

      host.allowWriteSettings(true);
      // Returning RESULT_OK with the grant in place resumes the request, which then reaches the
      // storage dialog.
      shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
      confirm(activity, R.string.file_save_permission_request)
          .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      host.deliver();
      assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
          shadow.getLastRequestedPermission().requestedPermissions[0]);
      // The storage yes button asks for WRITE_EXTERNAL_STORAGE alone, with request code 1.
      assertEquals(1, shadow.getLastRequestedPermission().requestCode);
    }
  }

  @Test
  public void ringtonePermissionDialogsNoButtonDropsTheRequest() throws Exception {
    shadowOf(host.app.getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    for (Class<? extends Activity> cls : host.launcherScreens()) {
      final Activity activity = host.open(cls).get();
      final ShadowActivity shadow = shadowOf(activity);
      host.allowWriteSettings(false);
      choose(activity, 0, R.string.audio_context_menu_ringtone);
      final AlertDialog settings = confirm(activity, R.string.write_settings_permission_request);
      // No closes the dialog and starts nothing, so no activity result is pending.
      settings.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      host.deliver();
      assertFalse(settings.isShowing());
      assertNull(shadow.getNextStartedActivityForResult());
      // Permission given later in the settings screen: the dropped request does not come back.
      host.allowWriteSettings(true);
      // A result with code 50 arriving after the request was dropped must not show a dialog again.
      shadow.callOnActivityResult(50, Activity.RESULT_OK, null);
      assertFalse(ShadowDialog.getLatestDialog().isShowing());

      // Write settings are now granted, so a new ringtone choice goes straight to the storage
      // dialog.
      choose(activity, 0, R.string.audio_context_menu_ringtone);
      final AlertDialog storage = confirm(activity, R.string.file_save_permission_request);
      storage.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      host.deliver();
      assertFalse(storage.isShowing());
      // No on the storage dialog means the permission is never requested.
      assertNull(shadow.getLastRequestedPermission());
    }
  }
}
