/*
 * Holds the service in a WeakReference, so the binder alone does not keep it alive; service.get()
 * returns null once the service is collected.
 */
package com.teldeto.bharatanenenumoviesong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by AudioService and AudioCacheService; clients read the service from it.
 */
public class ServiceBinder<S> extends Binder {

  public final WeakReference<S> service;

  public ServiceBinder(final S service) {
    this.service = new WeakReference<S>(service);
  }

}
