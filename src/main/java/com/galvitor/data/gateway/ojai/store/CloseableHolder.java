/*
 * Reference-counts one AutoCloseable shared between a cache entry and the handles lent from it,
 * and closes it when the count drops to zero.
 */
package com.galvitor.data.gateway.ojai.store;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class CloseableHolder<T extends AutoCloseable> {

  private static final Logger log = LoggerFactory.getLogger(CloseableHolder.class);

  protected final String closeableId;
  protected final AtomicLong refCount;
  protected final AtomicLong maxRef = new AtomicLong(0);
  protected final AutoCloseable closeable;

  CloseableHolder(final T closeable) {
    // Starts at 1, the reference owned by the cache entry that created the holder.
    this.refCount = new AtomicLong(1);
    this.closeable = closeable;
    this.closeableId = Long.toHexString(System.identityHashCode(closeable));
  }

  /**
   * Example: the cache's 1 plus one borrower makes 2; the borrower closes, giving 1; eviction
   * gives 0, which closes the object. Close failures are logged, not thrown.
   */
  void release() {
    if (refCount.decrementAndGet() == 0) {
      log.debug("Closing {} instance {}, max ref count: {}.",
          closeable.getClass().getName(), closeableId, maxRef.get());
      try {
        closeable.close();
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }
  }

  T get() {
    Preconditions.checkState(refCount.get() != 0,
        "Attempt to acquire a DocumentStore handle after it was closed!");
    // getT() takes the caller's reference.
    return getT();
  }

  abstract T getT();
}
