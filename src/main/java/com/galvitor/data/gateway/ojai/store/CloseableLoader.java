/*
 * Shared base for the cache loaders, which also act as removal listeners so that an entry leaving
 * its cache releases the cache's reference on its holder.
 */
package com.galvitor.data.gateway.ojai.store;

import com.google.common.cache.CacheLoader;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

public abstract class CloseableLoader<K, V extends CloseableHolder<? extends AutoCloseable>>
    extends CacheLoader<K, V> implements
    RemovalListener<K, V> {

  static final String NO_IMPERSONATION = "";

  public void onRemoval(final RemovalNotification<K, V> notification) {
    final V value = notification.getValue();
    value.release();
  }

}
