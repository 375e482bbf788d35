/*
 * StandInServer.shared() runs before Host is built, so activities that fetch data while starting
 * can reach the server. Each activity's decor view is drawn into an ARGB_8888 bitmap of its
 * current size. The bitmap is then written as PNG under the activity's simple name.
 */
package com.teldeto.bharatanenenumoviesong;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -B test -Dtest=AppStart): Robolectric hosts the app as Android would.
 * It starts the stand-in server, starts each launcher activity of the manifest and writes a
 * screenshot of it to target/screens/<Activity>.png. It checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Test
  public void start() throws Exception {
    StandInServer.shared();
    final Host host = new Host();
    final File dir = new File("target/screens");
    dir.mkdirs();
    for (Class<? extends Activity> cls : host.launcherScreens()) {
      // The decor view must already be laid out, since createBitmap throws on a zero width or
      // height.
      final View root = host.open(cls).get().getWindow().getDecorView();
      final Bitmap bitmap =
          Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      // Files are named by simple class name, so two launcher activities sharing a simple name
      // overwrite one screenshot; try-with-resources closes the stream even if compress fails.
      try (FileOutputStream out = new FileOutputStream(new File(dir, cls.getSimpleName() + ".png"))) {
        // PNG is lossless, so the quality argument 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Started " + cls.getName() + ": target/screens/" + cls.getSimpleName() + ".png");
    }
  }
}
