/*
 * Opens a DocumentStoreHolder for a key of user-and-thread plus table path. It takes the direct
 * path when the key holds the NO_IMPERSONATION constant; otherwise it opens the store inside a
 * proxy-user doAs, so the store is opened with the named user's identity layered on the current
 * process user.
 */
package com.galvitor.data.gateway.ojai.store;

import com.galvitor.utils.Pair;

import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;
import org.ojai.store.Connection;

public class DocumentStoreLoader extends
    CloseableLoader<Pair<UserAndThread, String>, DocumentStoreHolder> {

  private final Connection connection;

  public DocumentStoreLoader(final Connection connection) {
    this.connection = connection;
  }

  @Override
  public DocumentStoreHolder load(final Pair<UserAndThread, String> pairKey) throws Exception {
    final String userName = pairKey.getFirst().getUserName();
    if (userName == NO_IMPERSONATION) {
      return new DocumentStoreHolder(connection, pairKey.getSecond());
    } else {
      return loadAsUser(userName, pairKey.getSecond());
    }
  }

  /**
   * The table path is captured by the anonymous action and used when doAs runs it.
   */
  protected DocumentStoreHolder loadAsUser(final String userName, final String storeName)
      throws Exception {
    UserGroupInformation currentUser = UserGroupInformation.getCurrentUser();
    UserGroupInformation proxyUser = UserGroupInformation.createProxyUser(userName, currentUser);
    return proxyUser.doAs(new PrivilegedExceptionAction<DocumentStoreHolder>() {
      @Override
      public DocumentStoreHolder run() throws Exception {
        return new DocumentStoreHolder(connection, storeName);
      }
    });
  }
}
