/*
 * Holds one Admin for a cache entry and lends wrappers that forward to it. Each wrapper counts as
 * a reference, so the shared Admin closes only after the cache and every borrower have let go.
 */
package com.galvitor.data.gateway.ojai.store;

import com.google.common.base.Preconditions;
import com.galvitor.db.Admin;
import com.galvitor.db.impl.MapRDBImpl;

import org.ojai.store.exceptions.StoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminHolder extends CloseableHolder<Admin> {

  private static final Logger log = LoggerFactory.getLogger(AdminHolder.class);

  private final Admin admin;

  AdminHolder() {
    super(MapRDBImpl.newAdmin());
    admin = (Admin) closeable;

    log.debug("Created Admin instance {}.", closeableId);
  }

  @Override
  Admin getT() {
    Preconditions.checkState(refCount.get() != 0,
        "Attempt to acquire a Admin handle after it was closed!");
    maxRef.incrementAndGet();
    refCount.incrementAndGet();
    // Closing the returned wrapper releases this reference instead of closing the shared Admin.
    return new ForwardingAdmin(admin) {
      @Override
      public void close() throws StoreException {
        release();
      }
    };
  }
}
