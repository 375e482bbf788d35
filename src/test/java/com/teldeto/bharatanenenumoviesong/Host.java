/*
 * Stands in for the Android system around the app under Robolectric, so tests can drive services
 * and screens. service keeps one created instance per class name, and bind registers that
 * instance's binder so bindService reaches it. deliver passes every queued startService intent to
 * the same instance and idles the loopers until nothing more is queued. The static helpers press
 * list rows and context menu items, waitFor polls for work done on real threads, and
 * allowWriteSettings sets the app's settings-write app op.
 */
package com.teldeto.bharatanenenumoviesong;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does Android's part for the app under Robolectric: one instance per service, created on demand,
 * bound for bindService and handed each startService intent. Also the user's and the device's
 * steps the tests share.
 */
final class Host {
  final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, Service> services = new HashMap<>();
  /**
   * Counts delivered start intents, so each onStartCommand gets a new start id: 1 for the first
   * intent, 2 for the second and so on.
   */
  private int startId;

  Host() {
    // AudioService is bound from the start, so a screen that binds to it gets the same instance
    // the tests read through service.
    bind(AudioService.class);
  }

  <S extends Service> S service(Class<S> cls) {
    // Keyed by class name, so deliver, which only has the intent's component class name, finds the
    // same instance.
    Service service = services.get(cls.getName());
    if (service == null) {
      service = Robolectric.buildService(cls).create().get();
      services.put(cls.getName(), service);
    }
    return cls.cast(service);
  }

  void bind(Class<? extends Service> cls) {
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, cls), service(cls).onBind(new Intent(app, cls)));
  }

  /** Hands every started intent to its service and runs the loopers until all is quiet. */
  void deliver() throws ClassNotFoundException {
    boolean busy = true;
    while (busy) {
      // A pass counts as busy when it delivered an intent; the outer loop repeats until a pass
      // delivers none and the idling has left nothing queued.
      busy = false;
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        busy = true;
        final Service service =
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        service.onStartCommand(intent, 0, ++startId);
      }
      // Every looper but the main one is idled first and the main looper last, so results they
      // post to the main looper run in the same pass.
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        if (looper != Looper.getMainLooper()) {
          shadowOf(looper).idle();
        }
      }
      ShadowLooper.idleMainLooper();
      // Idling can start new services; peeking leaves them queued for the next pass instead of
      // taking them off the queue.
      busy |= shadowOf(app).peekNextStartedService() != null;
    }
  }

  /** The activities the launcher lists for the app. */
  List<Class<? extends Activity>> launcherScreens() throws ClassNotFoundException {
    final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    final List<Class<? extends Activity>> screens = new ArrayList<>();
    // Each launcher entry's activity name is loaded as a class, so a name that is not an Activity
    // subclass fails in asSubclass.
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
      screens.add(Class.forName(info.activityInfo.name).asSubclass(Activity.class));
    }
    return screens;
  }

  /** Starts the screen as the launcher would and lets it settle. */
  <A extends Activity> ActivityController<A> open(Class<A> cls) throws ClassNotFoundException {
    final ActivityController<A> controller = Robolectric.buildActivity(cls).setup();
    deliver();
    return controller;
  }

  /** Long-presses the row of the screen's list and returns the context menu it shows. */
  static AlertDialog contextMenu(Activity activity, int row) {
    final RecyclerView list = activity.findViewById(R.id.recycler);
    // The row's view holder exists only once the list has laid that row out, and the long click
    // must be handled or the test fails here.
    assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** The position of the menu's item labelled label, -1 when it has none. */
  static int position(Activity activity, AlertDialog menu, int label) {
    final ListView items = menu.getListView();
    for (int i = 0; i < items.getAdapter().getCount(); i++) {
      // Items are matched by comparing the label's string with each adapter item's toString, so
      // the first equal entry wins.
      if (activity.getString(label).equals(items.getAdapter().getItem(i).toString())) {
        return i;
      }
    }
    return -1;
  }

  /** Long-presses the row and picks the item labelled label from its context menu. */
  static void choose(Activity activity, int row, int label) {
    final AlertDialog menu = contextMenu(activity, row);
    final int position = position(activity, menu, label);
    assertTrue(activity.getString(label), position >= 0);
    shadowOf(menu).clickOnItem(position);
  }

  /** Runs the main looper until done (background tasks are real threads), for 10 s at most. */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // 1000 passes with 10 ms sleeps make the ten-second limit; the final assert checks done once
    // more after the last pass.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  /** Gives or takes the app's WRITE_SETTINGS permission. */
  void allowWriteSettings(boolean allowed) {
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }
}
