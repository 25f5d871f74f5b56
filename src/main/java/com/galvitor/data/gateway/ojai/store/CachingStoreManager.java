/*
 * Hands out per-user, per-thread document store and Admin handles from two Guava loading caches,
 * whose entries expire a fixed time after loading. On a miss the matching loader builds a
 * reference-counted holder, and each lookup borrows a wrapper from it; closing that wrapper,
 * directly or through putStore/putAdmin, returns the reference. The same loader is registered as
 * removal listener, so an expired entry drops the cache's reference, and the underlying object
 * closes once no borrower still holds one.
 */
package com.galvitor.data.gateway.ojai.store;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.galvitor.data.gateway.Configs;
import com.galvitor.data.gateway.auth.Authentication;
import com.galvitor.data.gateway.auth.Constant;
import com.galvitor.db.Admin;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.utils.Pair;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.ojai.Document;
import org.ojai.annotation.API;
import org.ojai.store.Connection;
import org.ojai.store.DocumentStore;
import org.ojai.store.exceptions.AuthenticationException;

public class CachingStoreManager implements StoreManager {

  private final LoadingCache<Pair<UserAndThread, String>, DocumentStoreHolder> storeCache;
  private final DocumentStoreLoader storeLoader;

  private final LoadingCache<UserAndThread, AdminHolder> adminCache;
  private final AdminLoader adminLoader;
  private final boolean authRequired;
  private final long cacheExpirationMs;

  public CachingStoreManager(final Document config,
                             final Connection connection) {

    // Authentication defaults to required, and expiry defaults to 300000 ms, five minutes, shared
    // by both caches.
    authRequired = Configs.getBoolean(config, Configs.MAPR_DAG_AUTH_REQUIRED, true);
    cacheExpirationMs = Configs.getLong(config,
        Configs.MAPR_DAG_STORE_CACHE_EXPIRATION_MS, 300000L);

    adminLoader = new AdminLoader();
    adminCache = CacheBuilder.newBuilder()
        .expireAfterWrite(cacheExpirationMs, TimeUnit.MILLISECONDS)
        .removalListener(adminLoader)
        .build(adminLoader);

    storeLoader = new DocumentStoreLoader(connection);
    storeCache = CacheBuilder.newBuilder()
        .expireAfterWrite(cacheExpirationMs, TimeUnit.MILLISECONDS)
        .removalListener(storeLoader)
        .build(storeLoader);
  }

  /**
   * With authentication off this returns NO_IMPERSONATION and ignores any supplied identity, so
   * loaders open objects as the process user. With authentication on, a missing context or user
   * name fails with AuthenticationException.
   */
  private String getUserName() {
    final Authentication auth = Constant.AUTH_CTX_KEY.get();
    if (authRequired && (auth == null || auth.getUserName() == null)) {
      throw new AuthenticationException(
          "No user information was provided. This server requires authentication.");
    }

    return authRequired ? auth.getUserName() : CloseableLoader.NO_IMPERSONATION;
  }

  @Override
  public DocumentStore getStore(@API.NonNullable final String tablePath) {
    Preconditions.checkNotNull(tablePath);

    try {
      final String userName = getUserName();

      // the thread name is part of the key, so that no two threads share a handle
      UserAndThread userAndThread = new UserAndThread(userName,
          Thread.currentThread().getName());
      Pair<UserAndThread, String> lookupKey = new Pair<>(userAndThread, tablePath);

      // A miss builds the holder first; get() then adds the caller's reference, so a fresh holder
      // goes from 1 (the cache) to 2. Checked loader failures arrive wrapped in ExecutionException
      // and are translated from their cause.
      return storeCache.get(lookupKey).get();
    } catch (final ExecutionException e) {
      throw ExceptionHandler.handle(e.getCause(), "CachingStoreManager.getStore(String)");
    }
  }

  @Override
  public void putStore(@API.NonNullable final DocumentStore store) {
    Preconditions.checkNotNull(store);
    // Only releases this handle's reference; the store stays open while the cache entry or another
    // borrower still holds one.
    store.close();
  }

  @Override
  public Admin getAdmin() {
    try {
      final String userName = getUserName();

      // the thread name is part of the key, so that no two threads share a handle
      UserAndThread lookupKey = new UserAndThread(userName,
          Thread.currentThread().getName());

      return adminCache.get(lookupKey).get();
    } catch (final ExecutionException e) {
      throw ExceptionHandler.handle(e.getCause(), "CachingStoreManager.getStore(String)");
    }
  }

  @Override
  public void putAdmin(final Admin admin) {
    Preconditions.checkNotNull(admin);
    admin.close();
  }
}
