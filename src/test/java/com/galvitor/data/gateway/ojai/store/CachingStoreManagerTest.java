/*
 * Checks that CachingStoreManager closes a cached DocumentStore after its cache entry expires,
 * once the handle taken with getStore has come back through putStore. Two dynamic proxies play the
 * parts. The connection returns the same store for every call. The store counts its close calls
 * and returns null for everything else.
 */
package com.galvitor.data.gateway.ojai.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvitor.data.gateway.Configs;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.ojai.json.Json;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;

class CachingStoreManagerTest {

  @Test
  void expiredStoreIsClosedOnceItsHandlesAreReturned() throws Exception {
    AtomicInteger closed = new AtomicInteger();
    DocumentStore store = (DocumentStore) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {DocumentStore.class}, (proxy, method, args) -> {
          if (method.getName().equals("close")) {
            closed.incrementAndGet();
          }
          return null;
        });
    Connection connection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {Connection.class}, (proxy, method, args) -> store);
    CachingStoreManager manager = new CachingStoreManager(Json.newDocument()
        .set(Configs.MAPR_DAG_AUTH_REQUIRED, false)
        .set(Configs.MAPR_DAG_STORE_CACHE_EXPIRATION_MS, 50L), connection);

    manager.putStore(manager.getStore("/t"));
    // Sleeping 100 ms, twice the 50 ms expiration configured above, lets the first cache entry
    // expire before the second getStore.
    Thread.sleep(100);
    // The expired entry is evicted on this lookup; nothing else holds the first store.
    manager.putStore(manager.getStore("/t"));
    // Both entries wrap the same proxy, so a count of exactly one shows that only the expired
    // entry was closed and the fresh one was not.
    assertEquals(1, closed.get());
  }
}
