/*
 * Repeats a task on the main looper. start() schedules tick, which runs the task and then reposts
 * itself every INTERVAL_MS until stop() removes it. The first run comes one interval after
 * start(), not at once.
 */
package com.teldeto.bharatanenenumoviesong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread about every 500 ms until stopped.
 */
public class BlinkTimer {

  private static final long INTERVAL_MS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable task;
  /**
   * Guards start() so that a second call doesn't queue a second tick chain beside the first.
   */
  private boolean running;

  private final Runnable tick = new Runnable() {
    public void run() {
      task.run();
      handler.postDelayed(this, INTERVAL_MS);
    }
  };

  public BlinkTimer(final Runnable task) {
    this.task = task;
  }

  public void start() {
    if (!running) {
      running = true;
      handler.postDelayed(tick, INTERVAL_MS);
    }
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }

}
