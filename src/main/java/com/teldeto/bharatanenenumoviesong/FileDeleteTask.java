/*
 * Deletes the file at the first given path on a background thread, then hands the outcome to the
 * listener on the UI thread.
 */
package com.teldeto.bharatanenenumoviesong;

import android.os.AsyncTask;

import java.io.File;

// Deletes one file off the main thread; success means the file is gone.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteListener {
    void onResult(boolean success);
  }

  private final DeleteListener listener;

  public FileDeleteTask(final DeleteListener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(final String... paths) {
    final File file = new File(paths[0]);
    // delete() also fails when there was no file, so a missing file counts as success; only a file
    // still present gives false.
    return file.delete() || !file.exists();
  }

  @Override
  protected void onPostExecute(final Boolean success) {
    listener.onResult(success);
  }

}
