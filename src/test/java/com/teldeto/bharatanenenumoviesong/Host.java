package com.teldeto.bharatanenenumoviesong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does Android's part for the app under Robolectric: one instance per service, created on demand,
 * bound for bindService and handed each startService intent.
 */
final class Host {
  final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, Service> services = new HashMap<>();
  private int startId;

  Host() {
    bind(AudioService.class);
  }

  <S extends Service> S service(Class<S> cls) {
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
      busy = false;
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        busy = true;
        final Service service =
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        service.onStartCommand(intent, 0, ++startId);
      }
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        if (looper != Looper.getMainLooper()) {
          shadowOf(looper).idle();
        }
      }
      ShadowLooper.idleMainLooper();
      busy |= shadowOf(app).peekNextStartedService() != null;
    }
  }
}
