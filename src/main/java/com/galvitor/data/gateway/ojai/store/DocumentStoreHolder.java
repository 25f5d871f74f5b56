/*
 * Wraps one document store opened from the connection with buffered writes turned off. It lends
 * ForwardingStore wrappers whose close releases a counted reference instead of closing the shared
 * store.
 */
package com.galvitor.data.gateway.ojai.store;

import com.google.common.base.Preconditions;
import com.galvitor.data.gateway.Constants;

import org.ojai.Document;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.base.ForwardingStore;
import org.ojai.store.exceptions.StoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentStoreHolder extends CloseableHolder<DocumentStore> {

  private static final Logger log = LoggerFactory.getLogger(DocumentStoreHolder.class);
  /**
   * One options document shared by every holder; it sets the driver's buffer-writes option to
   * false for each store opened here.
   */
  private static final Document storeOptions = Constants.MAPR_OJAI_DRIVER.newDocument()
      .set("ojai.mapr.documentstore.buffer-writes", false);
  private final DocumentStore store;

  DocumentStoreHolder(final Connection connection, final String storePath) {
    super(createDocumentStore(connection, storePath));
    store = (DocumentStore) closeable;

    log.debug("Created DocumentStore instance {} for `{}`.", closeableId, storePath);
  }

  /**
   * Static so it can run inside the super(...) call before any instance field is set; a null
   * connection or path fails with NullPointerException.
   */
  private static DocumentStore createDocumentStore(final Connection connection,
                                                   final String storePath) {
    Preconditions.checkNotNull(connection);
    Preconditions.checkNotNull(storePath);
    return connection.getStore(storePath, storeOptions);
  }

  @Override
  DocumentStore getT() {
    Preconditions.checkState(refCount.get() != 0,
        "Attempt to acquire a DocumentStore handle after it was closed!");
    // maxRef only grows, so the closing log reports how many handles were lent in total.
    maxRef.incrementAndGet();
    refCount.incrementAndGet();
    return new ForwardingStore(store) {
      @Override
      public void close() throws StoreException {
        DocumentStoreHolder.this.release();
      }
    };
  }
}
