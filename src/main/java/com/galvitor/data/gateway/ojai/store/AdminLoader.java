/*
 * Builds an AdminHolder for a cache key. When the key carries the NO_IMPERSONATION constant it
 * builds the holder directly; otherwise it builds it inside a Hadoop proxy-user doAs, so the Admin
 * is created with the named user's identity layered on the process's current user.
 */
package com.galvitor.data.gateway.ojai.store;

import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;

public class AdminLoader extends CloseableLoader<UserAndThread, AdminHolder> {

  @Override
  public AdminHolder load(final UserAndThread pairKey) throws Exception {
    final String userName = pairKey.getUserName();
    if (userName == NO_IMPERSONATION) {
      return new AdminHolder();
    } else {
      return loadAsUser(userName, pairKey.getThreadName());
    }
  }

  protected AdminHolder loadAsUser(final String userName, final String threadName)
      throws Exception {
    UserGroupInformation currentUser = UserGroupInformation.getCurrentUser();
    UserGroupInformation proxyUser = UserGroupInformation.createProxyUser(userName, currentUser);
    return proxyUser.doAs(new PrivilegedExceptionAction<AdminHolder>() {
      @Override
      public AdminHolder run() throws Exception {
        return new AdminHolder();
      }
    });
  }
}
