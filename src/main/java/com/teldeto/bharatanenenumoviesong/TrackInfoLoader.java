/*
 * Lets callers stop a lookup without knowing its AsyncTask type.
 */
package com.teldeto.bharatanenenumoviesong;

/**
 * A running track-info lookup; AsyncTask.cancel implements it.
 */
interface TrackInfoLoader {

  boolean cancel(boolean mayInterruptIfRunning);
}
